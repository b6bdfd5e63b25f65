/*
 * Builds the header in code, with no layout file. Three TextViews are added to the RelativeLayout,
 * each centred vertically, holding "<", an empty title and "X". The owning screen sets the title
 * and the click listeners afterwards.
 */
package com.renletra.widget.bar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renletra.R;

/** The screens' header: a back button on the left, the title, and a close button on the right. */
public class PageHeadBar extends RelativeLayout {

	private TextView m_left;
	private TextView m_title;
	private TextView m_right;

	public PageHeadBar(Context context) {
		this(context, null);
	}

	public PageHeadBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0x2E, 0x34, 0x40));
		// This is 12 dp in pixels; for example, at density 2.0 each side gets 24 px of padding.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		m_left = addText(R.id.head_left_btn, "<", RelativeLayout.ALIGN_PARENT_LEFT, pad);
		m_title = addText(R.id.head_title, "", RelativeLayout.CENTER_IN_PARENT, pad);
		m_right = addText(R.id.head_right_btn, "X", RelativeLayout.ALIGN_PARENT_RIGHT, pad);
	}

	/**
	 * Adds a white, centred TextView with the given id and equal padding on all sides, then
	 * returns it. It is placed by the one rule given plus vertical centring.
	 */
	private TextView addText(int id, String text, int rule, int pad) {
		TextView tv = new TextView(getContext());
		tv.setId(id);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(pad, pad, pad, pad);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(rule);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(tv, lp);
		return tv;
	}

	public void setTitle(String title) {
		m_title.setText(title);
	}

	public void setLeftBtnOnClickListener(View.OnClickListener l) {
		m_left.setOnClickListener(l);
	}

	public void setLeftBtnVisibility(boolean visible) {
		m_left.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** The header has one right button, index 0. */
	public void setRightBtnOnClickListener(int index, View.OnClickListener l) {
		// Any index other than 0 is silently ignored.
		if (index == 0) {
			m_right.setOnClickListener(l);
		}
	}
}
