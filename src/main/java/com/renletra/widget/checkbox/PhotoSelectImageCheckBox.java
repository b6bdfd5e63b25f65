package com.renletra.widget.checkbox;

import android.content.Context;
import android.util.AttributeSet;

/** The check box of a photo cell. */
public class PhotoSelectImageCheckBox extends BaseImageCheckBox {

	public PhotoSelectImageCheckBox(Context context) {
		super(context);
	}

	public PhotoSelectImageCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
