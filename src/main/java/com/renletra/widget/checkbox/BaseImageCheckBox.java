/*
 * An ImageView that acts as a two-state checkbox by swapping between a checked and an unchecked
 * drawable resource. Every constructor runs init, which loads the icon ids through the overridable
 * initResource, shows the unchecked icon and installs a click handler. Each click first asks the
 * optional before-change listener, then, if the view is touchable, flips the state through
 * setChecked and notifies the change listener. When not touchable, onDraw paints the current
 * bitmap at reduced alpha instead of the normal drawing.
 */
package com.renletra.widget.checkbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.renletra.R;

/**
 * 该类提供对checkbox的基本操作
 */
public class BaseImageCheckBox extends ImageView {

    /**
     * Drawable resource ids, set by initResource or initIconCheck and read only when the state
     * changes.
     */
    protected int mIconChecked;// 当前选择状态文件
    protected int mIconUnchecked;// 当前非选择状态文件
    private boolean mIsChecked = DEFAULT_CHECK_STATE;//当前选择状态；
    private boolean mIsTouchable = DEFAULT_TOUCHABLE;//可不可点击
    private static final boolean DEFAULT_CHECK_STATE = false;//默认状态
    private static final boolean DEFAULT_TOUCHABLE = true;//默认可点击

    //构造函数和监听器
    public BaseImageCheckBox(Context context) {
        super(context);
        init();
    }

    public BaseImageCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseImageCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Unchanged state returns early, so the image is not reset. Calls from code ignore
     * touchability and notify no listener; only the click handler notifies.
     */
    public void setChecked(boolean isChecked) {
        if (mIsChecked == isChecked) {
            return;
        }
        mIsChecked = isChecked;
        this.setImageResource(mIsChecked ? mIconChecked : mIconUnchecked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIsTouchable) {
            super.onDraw(canvas);
            return;
        }

        // Alpha 150 of 255 leaves the image about 59% opaque to mark the untouchable state.
        Bitmap bitmap = ((BitmapDrawable) this.getDrawable()).getBitmap();
        Bitmap alphaBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setAlpha(150);// 设置透明度数值
        // Placed as the normal drawing places the drawable: inside the padding, by the image matrix
        // of the scale type, into the drawable's bounds.
        int saveCount = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.concat(getImageMatrix());
        canvas.drawBitmap(alphaBitmap, null, getDrawable().getBounds(), paint);
        canvas.restoreToCount(saveCount);
    }

    /**
     * invalidate makes onDraw run again, so the switch between normal and faded drawing shows at
     * once.
     */
    public void setTouchable(Boolean isTouchable) {
        if (isTouchable == mIsTouchable) {
            return;
        }

        mIsTouchable = isTouchable;
        invalidate();
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    private OnImageCheckBoxCheckedChangeListener mOnImageCheckBoxCheckedChangeListener = null;
    private OnImageCheckBoxBeforeCheckedChangeListener mOnImageCheckBoxBeforeCheckedChangeListener = null;

    public void setOnCheckChangeListener(OnImageCheckBoxCheckedChangeListener listener) {
        mOnImageCheckBoxCheckedChangeListener = listener;
    }

    public void setOnBeforeCheckChangeListener(OnImageCheckBoxBeforeCheckedChangeListener listener) {
        mOnImageCheckBoxBeforeCheckedChangeListener = listener;
    }

    /**
     * 初始化相关资源
     */
    protected void initResource() {
        // Called from the constructor chain, so an override runs before the subclass's own field
        // initializers.
        mIconChecked = R.drawable.sdk_photo_item_selected;
        mIconUnchecked = R.drawable.sdk_photo_item_unselected;
    }

    /**
     * Only stores the ids; the shown image keeps the old icon until the next change of state.
     */
    public void initIconCheck(int checkedId, int uncheckedId) {
        mIconChecked = checkedId;
        mIconUnchecked = uncheckedId;
    }

    /**
     * 初始化相关操作
     */
    private void init() {
        initResource();
        this.setImageResource(mIconUnchecked);
        this.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A before-listener returning false vetoes the toggle. It is asked before the
                // touchability check, so it is called even when the view is untouchable.
                if (mOnImageCheckBoxBeforeCheckedChangeListener != null
                        && !mOnImageCheckBoxBeforeCheckedChangeListener.onBeforeCheckedChanged(BaseImageCheckBox.this, mIsChecked)) {
                    return;
                }

                if (!mIsTouchable) {
                    return;
                }

                // The change listener then receives the new state.
                setChecked(!mIsChecked);

                if (mOnImageCheckBoxCheckedChangeListener != null) {
                    mOnImageCheckBoxCheckedChangeListener
                            .onCheckedChanged(BaseImageCheckBox.this, mIsChecked);
                }
            }
        });

    }

}
