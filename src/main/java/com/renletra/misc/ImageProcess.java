package com.renletra.misc;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageProcess {

	/** The bitmap scaled by the given factor on both sides. */
	public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
