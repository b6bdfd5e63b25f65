package com.renletra.widget;

/**
 * Told by CCResizeLayout when the soft keyboard is shown or hidden.
 */
public interface CCResizeLayoutCallBack {
    void onSoftInputStateChange(boolean showing, int height);
}
