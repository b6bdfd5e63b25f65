package com.renletra.misc;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/** Bitmaps held by soft reference, keyed by path. */
public class BitmapCache {

	public interface ImageCallback {
		void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}

	private HashMap<String, SoftReference<Bitmap>> m_imageCache = new HashMap<String, SoftReference<Bitmap>>();

	public void clearAllReference() {
		m_imageCache.clear();
	}
}
