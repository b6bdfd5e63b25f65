/*
 * Shows ToolItems in a paged grid of four columns by two rows per page. The constructor installs a
 * click listener that casts each tapped item to ToolItem and calls its onClick, so initTools must
 * be given only ToolItems. newGridPagerItemViewHolder and getGridPagerItemLayoutID tell GridPager
 * how to build and fill each cell.
 */
package com.renletra.widget.bar;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renletra.R;
import com.renletra.widget.GridPager;
import com.renletra.widget.GridPagerItem;
import com.renletra.widget.GridPagerItemViewHolder;
import com.renletra.widget.GridPagerOnClickListener;

import java.util.ArrayList;

/** The tool panel of the input bar: a paged grid of ToolItems; a tap runs the item's callback. */
public class ChatToolGridPage extends GridPager {

	public interface OnToolItemClick {
		void onToolItemClickCallBack(ToolItem item);
	}

	private static final int COLUMNS = 4;
	private static final int LINES = 2;

	public ChatToolGridPage(Activity act) {
		super(act);
		// An item that is not a ToolItem throws ClassCastException here.
		setOnClickListener(new GridPagerOnClickListener() {
			@Override
			public void onItemClick(GridPagerItem item) {
				((ToolItem) item).onClick();
			}
		});
	}

	public void initTools(ArrayList<GridPagerItem> items) {
		// GridPager.init hands its first two arguments to the adapter as columns, rows.
		init(COLUMNS, LINES, items, TYPE_ACYCLIC);
	}

	@Override
	public GridPagerItemViewHolder newGridPagerItemViewHolder(View view) {
		return new ToolItemViewHolder(view);
	}

	@Override
	public int getGridPagerItemLayoutID() {
		return R.layout.sdk_tool_item;
	}

	class ToolItemViewHolder extends GridPagerItemViewHolder {
		private ImageView m_icon;
		private TextView m_name;

		ToolItemViewHolder(View view) {
			super(view);
			m_icon = view.findViewById(R.id.tool_icon);
			m_name = view.findViewById(R.id.tool_name);
		}

		@Override
		public void setValue(GridPagerItem item) {
			// This is the same cast as in the click listener. The icon and label come from the
			// ToolItem's constructor arguments.
			ToolItem tool = (ToolItem) item;
			m_icon.setImageResource(tool.getIconRes());
			m_name.setText(tool.getLabel());
		}
	}
}
