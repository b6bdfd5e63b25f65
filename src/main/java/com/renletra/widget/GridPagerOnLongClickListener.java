package com.renletra.widget;

/** isShow false: the long press ended. */
public interface GridPagerOnLongClickListener {
	void onLongClickListener(GridPagerItem item, int x, int y, boolean isShow);
}
