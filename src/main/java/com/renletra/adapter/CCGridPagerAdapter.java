/*
 * Splits a list of grid items into pages of rows × columns and serves each page to a ViewPager as
 * a GridView. The constructor fills one ItemArrs per page up front; in cycle mode it adds a copy
 * of the last page before the first and a copy of the first page after the last. instantiateItem
 * builds a PageViewHolder for a position once, caches it and adds its view to the pager;
 * destroyItem leaves views in place. Each holder forwards taps, long presses and drags across
 * cells to the GridPager, passing window coordinates, and reports with a false flag when the press
 * ends.
 */
package com.renletra.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renletra.R;
import com.renletra.widget.GridPager;
import com.renletra.widget.GridPagerItem;
import com.renletra.widget.bar.InputFootBar;

import java.util.ArrayList;

public class CCGridPagerAdapter extends PagerAdapter
{
	private Context m_act = null;
	private GridPager m_gridPager = null;
	private PageViewHolder m_viewList[] = null;
	private ItemArrs m_itemArrs[] = null;
	private int m_pageNum = 0;
	private int m_numPerPage = 0;
	private int m_column = 0;
	private static final int COLUMNS = 7;

	public CCGridPagerAdapter(GridPager _gridPager, int _column ,int _row, ArrayList<GridPagerItem> _items, int type)
	{
		m_gridPager = _gridPager;
		m_act = _gridPager.getBaseActivity();
		int allitems = _items.size();
		m_numPerPage = _row * _column;
		m_column = _column;
		// Ceiling division: 10 items at 7 per page give 1, then 1 more for the remainder, so 2
		// pages.
		m_pageNum = allitems / m_numPerPage;
		m_pageNum += allitems % m_numPerPage == 0 ? 0 : 1;
		// type 1 gets an extra wrap-around page at each end
		if (type == GridPager.TYPE_CYCLE) m_pageNum += 2;
		// Both arrays are indexed by pager position, wrap pages included, so getGridPagerItem and
		// instantiateItem use the same numbering.
		m_viewList = new PageViewHolder[m_pageNum];
		m_itemArrs = new ItemArrs[m_pageNum];
		int it = 0;
		// Starts at -1 so the first page opening moves it to slot 0.
		int index = -1;
		switch(type)
		{
		case GridPager.TYPE_ACYCLIC:
			for(it = 0; it < allitems; it++)
			{
				// A new page opens every m_numPerPage items; an empty list creates no pages and
				// leaves the count at 0.
				if(it % m_numPerPage == 0)
				{
					index++;
					m_itemArrs[index] = new ItemArrs();
				}
				m_itemArrs[index].getArr().add(_items.get(it));
			}
			break;
		case GridPager.TYPE_CYCLE:
			// Starts the last real page's length before the list, so page 0 is filled from the tail
			// (index allitems + it), and ends the first real page's length past it, where indices
			// wrap to the head. With 10 items and 7 per page, the pages hold 7-9, 0-6, 7-9, 0-6;
			// with 3 items, 0-2 three times; with none, two empty pages.
			int last = allitems - (allitems - 1) / m_numPerPage * m_numPerPage;
			for(it = -last; it < allitems + Math.min(allitems, m_numPerPage); it++)
			{
				// A page opens at the start of the tail run, at each page start of the list, and at
				// the start of the head run.
				if(it == -last || it == allitems || (it < allitems && it % m_numPerPage == 0))
				{
					index++;
					m_itemArrs[index] = new ItemArrs();
				}
				
				if(it < 0) m_itemArrs[index].getArr().add(_items.get(allitems + it));
				else if(it >= _items.size()) m_itemArrs[index].getArr().add(_items.get(it - _items.size()));
				else m_itemArrs[index].getArr().add(_items.get(it));
			}
			while(index < m_pageNum - 1) m_itemArrs[++index] = new ItemArrs();
			break;
		default:
			break;
		}
	}
	
	/**
	 * _gridPage is a pager position, so in cycle mode page 0 is the wrapped copy of the last real
	 * page.
	 */
	public GridPagerItem getGridPagerItem(int _gridPage, int _gridIndex)
	{
		return m_itemArrs[_gridPage].getArr().get(_gridIndex);
	}
	
	@Override
	public int getCount()
	{
		return m_pageNum;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
	
	/**
	 * The view is added to the container only when first built; later calls return the cached
	 * view, which is still attached because destroyItem removes nothing.
	 */
	@Override
	public Object instantiateItem(View container, int position)
	{
		PageViewHolder holder = m_viewList[position];
		if (holder == null)
		{
			// The grid adapter gets this page's list object from m_itemArrs, not a new list.
			holder = new PageViewHolder(new CCGridPagerItemAdapter(m_gridPager ,m_itemArrs[position].getArr()));
			m_viewList[position] = holder;
			((ViewPager) container).addView(holder.getView(), 0);
		}
		return holder.getView();
	}
	
	@Override
	public void destroyItem(View container, int position, Object object)
	{
	}
	
	/**
	 * Inflates one page's GridView and tracks a long press and the cell the finger is over while
	 * it lasts.
	 */
	class PageViewHolder
	{		
		private View m_view = null;
		private GridView m_gridView = null;
		public int m_currentPos = -1;
		public int m_moveItemPos = -1;
		private boolean m_isLongclick = false;
			
		public PageViewHolder(final CCGridPagerItemAdapter _adapter)
		{
			m_view = View.inflate(m_act,R.layout.sdk_function_view_item, null);
			m_gridView = m_view.findViewById(R.id.grid);
			m_gridView.setNumColumns(m_column);
			m_gridView.setAdapter(_adapter);
			m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					m_gridPager.onItemClick(position);
					_adapter.notifyDataSetChanged();
				}
			});

			m_gridView.setOnItemLongClickListener(new GridView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Stops the ViewPager parent from taking the following moves as a swipe, so
					// the drag stays within the grid.
					m_gridView.getParent().requestDisallowInterceptTouchEvent(true);
					m_isLongclick = true;
					m_currentPos = position;
					InputFootBar.setIsGifRun(true);
					int [] location = new int[2];
					m_gridView.getChildAt(position).getLocationInWindow(location);
					// Uses the fixed COLUMNS of 7, not m_column, to find first-column cells; these
					// keep their x, while others shift left by a quarter cell, e.g. x 100 with
					// width 80 gives 80. y is always two cell heights above the cell.
					if(position % COLUMNS == 0)
					{
						m_gridPager.onItemLongClick(position,
								location[0],location[1] - m_gridView.getChildAt(m_currentPos).getHeight() * 2,true);
					}else{
						m_gridPager.onItemLongClick(position,
								location[0] - m_gridView.getChildAt(m_currentPos).getWidth() / 4,location[1] - m_gridView.getChildAt(m_currentPos).getHeight() * 2,true);
					}
					return true;
				}
			});

			m_gridView.setOnTouchListener(new View.OnTouchListener()
			{
				
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						break;
						case MotionEvent.ACTION_MOVE:
							// pointToPosition returns -1 off any cell, which the >= 0 test
							// filters; the upper bound stops before the last slot, so with 21 per
							// page positions 0 to 19 are followed.
							m_moveItemPos = m_gridView.pointToPosition((int) event.getX(), (int)event.getY());
							if(m_isLongclick && m_moveItemPos >= 0 && m_moveItemPos < m_numPerPage - 1 && m_moveItemPos != m_currentPos)
							{
								m_currentPos = m_moveItemPos;
								int [] location = new int [2];
								m_gridView.getChildAt(m_currentPos).getLocationInWindow(location);
								if(m_moveItemPos % COLUMNS == 0)
								{
									m_gridPager.onItemLongClick(m_moveItemPos,location[0],location[1] - m_gridView.getChildAt(m_currentPos).getHeight() * 2,true);
								}else{
									m_gridPager.onItemLongClick(m_moveItemPos, 
											location[0] - m_gridView.getChildAt(m_currentPos).getWidth() / 4,location[1] - m_gridView.getChildAt(m_currentPos).getHeight() * 2,true);
								}
							}
						break;
						case MotionEvent.ACTION_UP:
							// Up reports the end only after a long press, while cancel always
							// reports it.
							if(m_isLongclick)
							{
								m_isLongclick = false;
								InputFootBar.setIsGifRun(false);
								m_gridPager.onItemLongClick(0,0,0,false);
							}
						break;
						case MotionEvent.ACTION_CANCEL:
							m_isLongclick = false;
							InputFootBar.setIsGifRun(false);
							m_gridPager.onItemLongClick(0,0,0,false);
						break;
					}
					// Returning false lets the GridView still handle the event, so its click and
					// long-click listeners keep firing.
					return false;
				}
			});
		}

		public View getView() 
		{
			return m_view;
		}
	}
	
	/**
	 * Holds one page's items; the list is built once in the constructor and handed to that page's
	 * grid adapter.
	 */
	class ItemArrs
	{
		private ArrayList<GridPagerItem> m_itemArr = null;
		public ItemArrs()
		{
			m_itemArr = new ArrayList<GridPagerItem>();
		}
		public ArrayList<GridPagerItem> getArr()
		{
			return m_itemArr;
		}
	}

	@Override
	public void finishUpdate(View container)
	{
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}

	@Override
	public Parcelable saveState()
	{
		// Returning null here, with restoreState doing nothing, means no page state is kept when
		// the pager is recreated.
		return null;
	}

	@Override
	public void startUpdate(View container) {	}
}
