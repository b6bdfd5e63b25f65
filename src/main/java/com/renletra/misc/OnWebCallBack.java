package com.renletra.misc;

/**
 * Callback a host may hand to ForumView.setOnWebViewCallback; nothing is reported through it yet.
 */
public interface OnWebCallBack {
}
