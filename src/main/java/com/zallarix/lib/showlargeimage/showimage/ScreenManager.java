package com.zallarix.lib.showlargeimage.showimage;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size and dp conversion from the system display metrics, so it works before anything is
 * set up (GifMovieView reads it in its static initializer).
 */
public class ScreenManager {

    private ScreenManager() {
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** dp to pixels, rounded; a positive dp gives at least 1 pixel. */
    public static int toDipValue(float dp) {
        int px = (int) (dp * metrics().density + 0.5f);
        return px == 0 && dp > 0 ? 1 : px;
    }
}
