/*
 * Keeps no photo list of its own. The adapter reads the selected photos from the app's shared
 * PhotoSelectListMgr on every call and shows one extra cell after them, the manager's add item.
 * Unchecking a photo's box removes that photo from the manager and redraws the grid. The add cell
 * opens PhotoChannelMenu with the PhotoPath given to the constructor.
 */
package com.renletra.widget.bar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renletra.R;
import com.renletra.core.MainApp;
import com.renletra.mgr.PhotoSelectListMgr;
import com.renletra.obj.ImageItem;
import com.renletra.widget.PhotoChannelMenu;
import com.renletra.widget.checkbox.BaseImageCheckBox;
import com.renletra.widget.checkbox.OnImageCheckBoxCheckedChangeListener;
import com.renletra.widget.checkbox.PhotoSelectImageCheckBox;
import com.zallarix.lib.base.BaseApplication;

/**
 * The photo panel of the input bar: the confirmed photos, each with a check box that takes it out,
 * and an "add" cell that opens the photo source menu.
 */
public class PhotoListPage {

	private Activity m_act;
	private PhotoChannelMenu.PhotoPath m_photoPath;
	private View m_view;
	private PhotoAdapter m_adapter;

	public PhotoListPage(Activity act, PhotoChannelMenu.PhotoPath photoPath) {
		m_act = act;
		m_photoPath = photoPath;
		BaseApplication.getInstance().onCreate(act.getApplication());
		m_view = View.inflate(act, R.layout.sdk_photo_list_page, null);
		m_adapter = new PhotoAdapter();
		((GridView) m_view.findViewById(R.id.photo_list)).setAdapter(m_adapter);
	}

	public View getView() {
		return m_view;
	}

	public void notifyDataSetChanged() {
		m_adapter.notifyDataSetChanged();
	}

	public int getSelectedSize() {
		return getMgr().getSelectedSize();
	}

	private PhotoSelectListMgr getMgr() {
		return MainApp.getInstance().getPhotoSelectListMgr();
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is one more than the selection, for the trailing add cell. With no photos
			// selected, only the add cell shows.
			return getMgr().getSelectedSize() + 1;
		}

		@Override
		public ImageItem getItem(int position) {
			PhotoSelectListMgr mgr = getMgr();
			// Positions below the selection size map to the selected list, and position size maps
			// to the add item. For example, with 3 photos, position 3 yields getAddItem().
			return position < mgr.getSelectedSize() ? mgr.getSelectedList().getByPosition(position) : mgr.getAddItem();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(m_act, R.layout.sdk_photo_item, null);
			}
			final ImageItem item = getItem(position);
			ImageView iv = convertView.findViewById(R.id.imageView_photo);
			View cover = convertView.findViewById(R.id.cover);
			PhotoSelectImageCheckBox box = convertView.findViewById(R.id.checkbox_select_item);
			// The add cell is recognised by identity: it must be the manager's own add item
			// object.
			if (item == getMgr().getAddItem()) {
				box.setVisibility(View.GONE);
				iv.setImageResource(R.drawable.sdk_photo_add);
				cover.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoChannelMenu.showPhysicalMenu(m_act, m_act.getWindow().getDecorView(), m_photoPath);
					}
				});
			} else {
				// Cells are recycled, so the visibility and the cover listener left by an add cell
				// are reset here. A listed photo is in the selection, so its box is always shown
				// checked.
				box.setVisibility(View.VISIBLE);
				box.setChecked(true);
				box.setOnCheckChangeListener(new OnImageCheckBoxCheckedChangeListener() {
					@Override
					public void onCheckedChanged(BaseImageCheckBox b, boolean isChecked) {
						if (!isChecked) {
							// Only a change to unchecked acts: the photo leaves the selection and
							// the redraw drops its cell.
							getMgr().removeSelectedItemByImageCheckBox(item);
							notifyDataSetChanged();
						}
					}
				});
				cover.setOnClickListener(null);
				BaseApplication.getInstance().imageLoader.displayImage("file://" + item.getImagePath(), iv);
			}
			return convertView;
		}
	}
}
