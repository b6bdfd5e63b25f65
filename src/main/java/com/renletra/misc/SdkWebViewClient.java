/*
 * Extends WVJBWebViewClient with a handler that discards every incoming request, and keeps a
 * static callback table and counter shared by all instances. Constructing a client replaces that
 * table with an empty SparseArray, so callbacks stored before the newest client was created are
 * lost.
 */
package com.renletra.misc;

import android.app.Activity;
import android.util.SparseArray;
import android.webkit.WebView;

import org.json.JSONObject;

public class SdkWebViewClient extends WVJBWebViewClient {
    public static final String TAG = "SdkWebViewClient";

    /**
     * Static table shared by every client and reset by each constructor.
     */
    static SparseArray<WVJBResponseCallback> mCallbacks;

    public static int mCallbackId;

    public SdkWebViewClient(WebView webView) {
        super(webView, new WVJBHandler() {
            @Override
            public void request(Object data, WVJBResponseCallback jsCallback) {
                // incoming requests are ignored
            }
        });
        // Runs after the superclass constructor, replacing the static table each time a client is
        // created.
        init();
    }

    private void init() {
        mCallbacks = new SparseArray<>();
    }


    public static void sendParamsToJS(final Activity activity, final String name, final Object data , final WVJBResponseCallback callback) {
    }

    public static void sendParamsToJS(String callback,final WVJBHandler handler){
    }

    public static void sendParamsToJS(final String name, final Object data , final WVJBHandler handler){
    }


    public static void callbackToJS(final Activity activity, final int callbackId, final JSONObject data) {
    }
}
