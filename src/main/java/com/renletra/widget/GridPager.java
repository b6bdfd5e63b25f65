/*
 * Builds a paged grid of items from a ViewPager and a row of indicator dots, both inflated from
 * one layout in the constructor. Subclasses supply the item layout and view holder, then call
 * init. init hands the items to CCGridPagerAdapter, wires a page-change listener and builds one
 * dot per page. In cycle mode the adapter count includes a padding page at each end, and when
 * scrolling settles on one the pager jumps without animation to the matching real page. Item
 * clicks and long clicks are resolved against the tracked current page and passed to the
 * registered listeners.
 */
package com.renletra.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renletra.R;
import com.renletra.adapter.CCGridPagerAdapter;
import com.renletra.misc.CCScreenInfo;

import java.util.ArrayList;

public abstract class GridPager
{
	private View 										m_view = null;
	private ViewPager 									m_pager= null;

	private LinearLayout								m_pointList = null;

	private CCGridPagerAdapter 							m_adapter = null;
	/**
	 * Stays -1 until init runs, and onItemClick ignores clicks while it is -1.
	 */
	private int 										m_currentSelectPage = -1; //记录当前选中的页
	private ImageView[] 								m_imageView = null;

	private GridPagerOnClickListener 					m_lser = null;
	private GridPagerOnLongClickListener 				m_longClick = null;

	private int 										m_pageNum = 0;
	public static final int 							TYPE_ACYCLIC = 0; //无循环
	public static final int 							TYPE_CYCLE = 1; //循环
	private  int 										m_type = -1;

	private Context m_act;

	public abstract GridPagerItemViewHolder newGridPagerItemViewHolder( View view );
	public abstract int getGridPagerItemLayoutID();

	public GridPager( Context act )
	{
		this.m_act = act;
		m_view = View.inflate( this.m_act, R.layout.sdk_function_view, null );
		m_pager = m_view.findViewById( R.id.content );
		m_pointList = m_view.findViewById( R.id.point_list );
	}

	public Context getBaseActivity()
	{
		return this.m_act;
	}

	public View getView()
	{
		return m_view;
	}

	/**
	 * 获取包含的页数
	 * @return
	 */
	public int getPageNum()
	{
		return m_pageNum;
	}

	/**
	 * 获取当前显示的页
	 * @return
	 */
	public int getCurrentSelect()
	{
		return m_currentSelectPage;
	}

    /**
 	 * 初始化
     * @param page_column_number 一页显示多少列
     * @param page_row_number 一页显示多少行
     * @param data_pool 数据池
     * @param type 是否循环
     */
	protected void init( int page_column_number, int page_row_number, ArrayList<GridPagerItem> data_pool , int type)
	{
		m_adapter = new CCGridPagerAdapter( this, page_column_number, page_row_number, data_pool , type);
		m_pager.setAdapter( m_adapter );
		m_type = type;
		if(m_type == TYPE_CYCLE)
			m_pager.setCurrentItem( 1 );
		m_pager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged( int state )
			{
				// Example with an adapter count of 5, so real pages 1 to 3: settling on 4 jumps to
				// 1 and settling on 0 jumps to 3, so swiping past either end loops. m_pageNum is
				// assigned later in init, before any scroll can happen.
				if (state == ViewPager.SCROLL_STATE_IDLE && m_type == TYPE_CYCLE) {
					if (m_pager.getCurrentItem() == m_pageNum - 1) {
						m_pager.setCurrentItem(1,false);
					} else if (m_pager.getCurrentItem() == 0) {
						m_pager.setCurrentItem(m_pageNum - 2,false);
					}
				}
			}

			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
			{
			}

			@Override
			public void onPageSelected( int position )
			{
				onPageSwitch( position );
			}
		} );

		// Set here rather than by onPageSelected, because the listener was attached after the
		// initial setCurrentItem and did not see it.
		m_currentSelectPage = type == TYPE_CYCLE ? 1 : 0 ;
		m_pageNum = m_adapter.getCount();

		// With fewer than two pages no dots are built and m_imageView stays null, so onPageSwitch
		// returns early and the tracked page keeps its initial value.
		if( m_pageNum < 2 )
			return; //只有一页，不用画点

		//画点
		int blank = CCScreenInfo.dipToPixel( 6, m_act );
		m_pointList.removeAllViews();
		m_imageView = new ImageView[m_pageNum];
		for( int i = 0 ; i < m_pageNum ; i ++ )
		{
			ImageView imageView = new ImageView( m_act );
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );//宽度，高度
			params.setMargins( 0, 0, blank, 0 ); //参数：左上右下
			imageView.setLayoutParams( params );
			switch ( type )
			{
				case TYPE_CYCLE:
				{
					// Padding pages still get a dot view, added without an image, so the row keeps
					// one entry per adapter index and m_imageView lines up with page positions.
					if( i == 0 || i == m_pageNum - 1 )
						break;
					if(i == 1)
						imageView.setImageResource( R.drawable.sdk_page_indicator_focused );
					else
						imageView.setImageResource( R.drawable.sdk_page_indicator_unfocused );
					break;
				}
				case TYPE_ACYCLIC:
				{
					if(i == 0)
						imageView.setImageResource( R.drawable.sdk_page_indicator_focused );
					else
						imageView.setImageResource( R.drawable.sdk_page_indicator_unfocused );
					break;
				}
			}

			m_imageView[i] = imageView;
			m_pointList.addView( imageView );
		}
	}

	/**
	 * 设置OnClickListener
	 * @param lser
	 */
	public void setOnClickListener( GridPagerOnClickListener lser )
	{
		m_lser = lser;
	}

	/**
	 * 设置OnLongClickListener
	 * @param lser
	 */
	public void setOnLongClickListener( GridPagerOnLongClickListener lser )
	{
		m_longClick = lser;
	}

	/**
	 * 内部处理点击响应，派发
	 * @param item_index
	 */
	public void onItemClick( int item_index )
	{
		if( m_lser== null )
			return;
		if( m_currentSelectPage == -1 )
			return;
		// The adapter resolves the item from the tracked page and the index within that page.
		GridPagerItem data = m_adapter.getGridPagerItem(m_currentSelectPage, item_index );
		m_lser.onItemClick( data );
	}

	/**
	 * 内部处理长按响应，派发
	 * @param item_index
	 */
	public void onItemLongClick( int item_index, int x, int y, boolean is_pressed_in_icon)
	{
		if( m_longClick== null )
			return;
		
		GridPagerItem data = m_adapter.getGridPagerItem(m_currentSelectPage, item_index );
		m_longClick.onLongClickListener( data, x, y, is_pressed_in_icon );
	}
	
	private void onPageSwitch( int new_page )
	{
		if(m_adapter == null || m_imageView == null)
			return;
		if( m_adapter.getCount() == 0 )
			return; //没有界面，咋切换

		int total_page = m_adapter.getCount();
		if( m_currentSelectPage == -1 || new_page < 0 || new_page > total_page )
			return; //不可能为负
		switch ( m_type )
		{
			case TYPE_CYCLE:
			{
				// Selecting a padding page leaves the dots unchanged; the idle handler then jumps
				// to a real page, which fires this method again with that index.
				if(new_page == 0 || new_page == m_pageNum - 1)
					return;
				m_imageView[m_currentSelectPage].setImageResource( R.drawable.sdk_page_indicator_unfocused );
				m_imageView[new_page].setImageResource( R.drawable.sdk_page_indicator_focused );
				m_currentSelectPage = new_page;
				break;
			}
			case TYPE_ACYCLIC:
			{
				m_imageView[m_currentSelectPage].setImageResource( R.drawable.sdk_page_indicator_unfocused );
				m_imageView[new_page].setImageResource( R.drawable.sdk_page_indicator_focused );
				m_currentSelectPage = new_page;
				break;
			}
		}
	}

}
