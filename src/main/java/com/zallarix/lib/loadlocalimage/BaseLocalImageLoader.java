package com.zallarix.lib.loadlocalimage;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/** Loads image files of the device into ImageViews. */
public abstract class BaseLocalImageLoader {

    /**
     * Loads the file at path, scaled down to about width x height (the screen size when not
     * positive), into imageView with scaleType, off the main thread. dateModified is part of the
     * cache key, so a changed file is read again. loadingResId (0 for none) is shown meanwhile.
     * listener (may be null) hears start, completion, failure on the main thread. Requests run one
     * after another in call order, so a later request's bitmap replaces an earlier one's; order is
     * a caller's number for the request and changes nothing in how it is loaded.
     */
    public abstract void displayImage(ImageView imageView, String path, int loadingResId, ImageView.ScaleType scaleType,
                                      int width, int height, long dateModified, ImageLoadingListener listener, int order);
}
