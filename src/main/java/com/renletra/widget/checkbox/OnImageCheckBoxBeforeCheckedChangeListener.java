package com.renletra.widget.checkbox;

/** Returning false cancels the toggle. */
public interface OnImageCheckBoxBeforeCheckedChangeListener {
	boolean onBeforeCheckedChanged(BaseImageCheckBox box, boolean isChecked);
}
