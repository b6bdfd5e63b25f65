package com.renletra.widget;

import android.view.View;

/** Shows one GridPagerItem in a cell view. */
public abstract class GridPagerItemViewHolder {
	protected View m_view;

	public GridPagerItemViewHolder(View view) {
		m_view = view;
	}

	public abstract void setValue(GridPagerItem item);
}
