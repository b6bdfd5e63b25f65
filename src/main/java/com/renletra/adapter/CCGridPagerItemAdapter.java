package com.renletra.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renletra.widget.GridPager;
import com.renletra.widget.GridPagerItem;
import com.renletra.widget.GridPagerItemViewHolder;

import java.util.ArrayList;

/** The cells of one GridPager page, drawn by the pager's own cell layout and view holder. */
public class CCGridPagerItemAdapter extends BaseAdapter {

	private GridPager m_gridPager;
	private ArrayList<GridPagerItem> m_items;

	public CCGridPagerItemAdapter(GridPager gridPager, ArrayList<GridPagerItem> items) {
		m_gridPager = gridPager;
		m_items = items;
	}

	@Override
	public int getCount() {
		return m_items.size();
	}

	@Override
	public Object getItem(int position) {
		return m_items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridPagerItemViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(m_gridPager.getBaseActivity(), m_gridPager.getGridPagerItemLayoutID(), null);
			holder = m_gridPager.newGridPagerItemViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (GridPagerItemViewHolder) convertView.getTag();
		}
		holder.setValue(m_items.get(position));
		return convertView;
	}
}
