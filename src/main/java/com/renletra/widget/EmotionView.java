/*
 * Plays a frame animation from a list of encoded images. init decodes every frame into a bitmap
 * and records per-frame durations. A caller then keeps invoking moveFrame to advance the current
 * frame on a 33 ms tick, and onDraw paints that frame enlarged. init must run before the other
 * calls, and clear drops the bitmaps and durations so nothing is drawn until init runs again.
 */
package com.renletra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.renletra.bean.ImageDataBean;

import java.util.List;

public class EmotionView extends View implements IGifView{

	/**
	 * Applied to both axes before drawing, so a 20x20 frame covers 60x60 pixels, while getGifWidth
	 * and getGifHeight still report the unscaled size.
	 */
	float mScale = 3f;
	int mWidth;
	int mHeight;
	boolean mIsInit;
	long mLastTime;
	private int[] mDuration;
	Bitmap[] mBitmaps;
	int mNowPicIndex = 0;
	int mNowFrameDuration = 0;
	private List<ImageDataBean> mListImageData;

	public EmotionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EmotionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EmotionView(Context context) {
		super(context);

	}

	/**
	 * 解析GIF动画
	 **/
	public void init(List<ImageDataBean> listImageDataBean, int[] duration) {
		mListImageData = listImageDataBean;
		mDuration = duration;
		mBitmaps = new Bitmap[mDuration.length];
		try {

			for (int i = 0; i < listImageDataBean.size(); i++) {
				mBitmaps[i] = BitmapFactory.decodeByteArray(mListImageData.get(i).data, 0, mListImageData.get(i).data.length);
			}
			mIsInit = true;
		} catch (OutOfMemoryError e) {
			mIsInit = false;
		}

		if (mIsInit) {
			mWidth = mBitmaps[0].getWidth();
			mHeight = mBitmaps[0].getHeight();
		} else {
			mWidth = 0;
			mHeight = 0;
		}
		mNowPicIndex = 0;
		mNowFrameDuration = 0;
		mLastTime = System.currentTimeMillis();
	}
	
	public void drawGifFrame(Canvas canvas) {
		draw(canvas);
		
	}

	/**
	 * 更新帧
	 **/
	public void moveFrame() {
		if (mIsInit) {
			if (System.currentTimeMillis() - mLastTime >= 33) {
				mNowFrameDuration++;
				// Durations count 33 ms ticks, not milliseconds: with durations {3, 2}, frame 0
				// shows for three ticks (about 99 ms) and frame 1 for two before wrapping to 0.
				// Each call counts at most one tick, however long it has been since the last one.
				if (mNowFrameDuration >= mDuration[mNowPicIndex]) {
					mNowPicIndex++;
					mNowFrameDuration = 0;
				}
				if (mNowPicIndex >= mBitmaps.length) {
					mNowPicIndex = 0;
				}
				mLastTime = System.currentTimeMillis();
			}
		}

	}

	/**
	 * 获取GIF宽度
	 **/
	public int getGifWidth() {
		return mWidth;
	}

	/**
	 * 获取GIF高度
	 * **/
	public int getGifHeight() {
		return mHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mIsInit) {
			canvas.scale(mScale, mScale);
			canvas.drawBitmap(mBitmaps[mNowPicIndex], 0, 0, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void clear() {
		mIsInit = false;
		mBitmaps = null;
		mDuration = null;
	}
	
}
