package com.renletra.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renletra.R;

/**
 * The menu a page's file input opens: pick a file (1), take a photo (2), or cancel (0). Closing
 * the menu without a choice reports cancel too, so the page's file request always gets an answer;
 * a dismiss() by the code reports nothing.
 */
public class WebViewFileChooseMenu extends BaseButtonsMenu {

    public interface OnFileChooserListener {
        void chooseFileType(int type);
    }

    public static final int TYPE_CANCEL = 0;
    public static final int TYPE_FILE = 1;
    public static final int TYPE_CAMERA = 2;

    private final OnFileChooserListener mListener;
    private String mAcceptType;
    private boolean mAnswered = true;

    public WebViewFileChooseMenu(Context context, OnFileChooserListener listener, int layoutResId) {
        super(context, layoutResId);
        mListener = listener;
        initMenu(new int[]{TYPE_FILE, TYPE_CAMERA, TYPE_CANCEL},
                new int[]{R.string.web_sdk_pick_photo, R.string.web_sdk_take_photo, R.string.web_sdk_choose_cancel});
        // A tap beside the items closes the menu as a cancel.
        m_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onButtonClick(TYPE_CANCEL);
            }
        });
    }

    public String getAcceptType() {
        return mAcceptType;
    }

    public void showMenu(String acceptType, View anchor) {
        mAcceptType = acceptType;
        refreshUI();
        mAnswered = false;
        show(anchor, ViewGroup.LayoutParams.WRAP_CONTENT, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Closed by the back key or a touch outside.
                if (!mAnswered) {
                    onButtonClick(TYPE_CANCEL);
                }
            }
        }, Gravity.BOTTOM);
    }

    @Override
    public void dismiss() {
        mAnswered = true;
        super.dismiss();
    }

    @Override
    protected void onButtonClick(int buttonId) {
        mAnswered = true;
        mListener.chooseFileType(buttonId);
    }
}
