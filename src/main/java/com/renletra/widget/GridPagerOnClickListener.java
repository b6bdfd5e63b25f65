/*
 * Receives the GridPagerItem of the cell that was tapped in a GridPager.
 */
package com.renletra.widget;

public interface GridPagerOnClickListener {
	void onItemClick(GridPagerItem item);
}
