package com.renletra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A root layout that tells the soft keyboard's showing and hiding from its own height changes
 * (the window resizes for the keyboard).
 */
public class CCResizeLayout extends RelativeLayout {

	/** Height changes below this many dp are not the keyboard. */
	private static final int MIN_KEYBOARD_DP = 100;

	private CCResizeLayoutCallBack m_callBack;
	private boolean m_isSoftInputShow = false;

	public CCResizeLayout(Context context) {
		super(context);
	}

	public CCResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCCResizeLayoutCallBack(CCResizeLayoutCallBack callBack) {
		m_callBack = callBack;
	}

	public boolean isSoftInputShow() {
		return m_isSoftInputShow;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldh == 0 || w != oldw) {
			return;
		}
		int min = (int) (MIN_KEYBOARD_DP * getResources().getDisplayMetrics().density);
		if (oldh - h > min) {
			m_isSoftInputShow = true;
			if (m_callBack != null) m_callBack.onSoftInputStateChange(true, oldh - h);
		} else if (h - oldh > min) {
			m_isSoftInputShow = false;
			if (m_callBack != null) m_callBack.onSoftInputStateChange(false, 0);
		}
	}
}
