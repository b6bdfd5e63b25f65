package com.renletra.widget;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * One page-callable object: the page calls callback(json) on it, and the JSON string is handed to
 * the OnJsClickCallBack on the UI thread (the page's calls arrive on the WebView's bridge thread).
 */
public class JSKit {

    public interface OnJsClickCallBack {
        void onClickCallBack(String json);
    }

    private final Activity mActivity;
    private final OnJsClickCallBack mCallBack;

    public JSKit(Activity activity, OnJsClickCallBack callBack) {
        mActivity = activity;
        mCallBack = callBack;
    }

    @JavascriptInterface
    public void callback(final String json) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallBack.onClickCallBack(json);
            }
        });
    }
}
