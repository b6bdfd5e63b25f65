package com.renletra.widget;

/** One cell of a GridPager. */
public class GridPagerItem {
}
