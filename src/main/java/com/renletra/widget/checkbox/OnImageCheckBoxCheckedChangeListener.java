/*
 * Receives the check box and its new checked state when the state changes.
 */
package com.renletra.widget.checkbox;

public interface OnImageCheckBoxCheckedChangeListener {
	void onCheckedChanged(BaseImageCheckBox box, boolean isChecked);
}
