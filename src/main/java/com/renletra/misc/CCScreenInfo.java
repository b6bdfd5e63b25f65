package com.renletra.misc;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Size of the area the web kit draws in. Until init is called it is the display's size.
 */
public class CCScreenInfo {
	private static int s_width = 0;
	private static int s_height = 0;

	public static void init(Context context, int width, int height) {
		s_width = width;
		s_height = height;
	}

	private static DisplayMetrics metrics() {
		return Resources.getSystem().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return s_width > 0 ? s_width : metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return s_height > 0 ? s_height : metrics().heightPixels;
	}

	public static int dipToPixel(int dip, Context context) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Pixels per dp of the display. */
	public static float getImageScale() {
		return metrics().density;
	}
}
