package com.renletra.misc;

/** Told when the web screens close. */
public interface OnWebViewCloseCallBack {
	void callBack();
}
