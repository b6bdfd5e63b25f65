package com.renletra.misc;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient base of the kit's web views. It carries the bridge handler types of the page
 * bridge; the kit's pages talk through the JavascriptInterface objects, so page loading itself is
 * left to WebViewClient.
 */
public class WVJBWebViewClient extends WebViewClient {

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    public WVJBWebViewClient(WebView webView, WVJBHandler messageHandler) {
    }
}
