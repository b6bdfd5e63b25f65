/*
 * Holds a tool's label, icon resource and click callback. ChatToolGridPage draws the first two and
 * calls onClick when the cell is tapped.
 */
package com.renletra.widget.bar;

import com.renletra.widget.GridPagerItem;

/** One tool of the input bar's tool panel. */
public class ToolItem extends GridPagerItem {
	private String m_label;
	private int m_iconRes;
	private ChatToolGridPage.OnToolItemClick m_click;
	/** The tool opens a photo source. */
	private boolean m_isPhoto;

	public ToolItem(String label, int iconRes, ChatToolGridPage.OnToolItemClick click) {
		this(label, iconRes, click, false);
	}

	public ToolItem(String label, int iconRes, ChatToolGridPage.OnToolItemClick click, boolean isPhoto) {
		m_label = label;
		m_iconRes = iconRes;
		m_click = click;
		m_isPhoto = isPhoto;
	}

	public String getLabel() {
		return m_label;
	}

	public int getIconRes() {
		return m_iconRes;
	}

	public void onClick() {
		// With a null callback, a tap on the tool does nothing.
		if (m_click != null) {
			m_click.onToolItemClickCallBack(this);
		}
	}
}
