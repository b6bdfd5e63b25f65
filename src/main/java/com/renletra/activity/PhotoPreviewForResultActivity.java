package com.renletra.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.renletra.R;
import com.renletra.core.MainApp;
import com.renletra.mgr.PhotoSelectListMgr;
import com.renletra.obj.ImageItem;
import com.renletra.widget.PhotoPreviewMenu;
import com.renletra.widget.bar.PageHeadBar;
import com.renletra.widget.checkbox.BaseImageCheckBox;
import com.renletra.widget.checkbox.OnImageCheckBoxCheckedChangeListener;
import com.renletra.widget.checkbox.PhotoSelectImageCheckBox;
import com.zallarix.lib.base.BaseApplication;

import java.util.ArrayList;

/**
 * Full-screen preview of the photos being picked (the selected ones, or the whole album) from an
 * index. Each can be checked or unchecked; confirm takes the selection. Started for a result it
 * answers RESULT_OK or RESULT_CANCELED; started by ActivitySwitcher it goes on as the select
 * screen does.
 */
public class PhotoPreviewForResultActivity extends BaseActivity {

	public static final String KEY_INDEX = "index";
	public static final String KEY_OPT = "opt";
	public static final String KEY_SWITCH = "switch";

	private PhotoSelectListMgr m_selectPhotoMgr;
	private ArrayList<ImageItem> m_list;
	private PageHeadBar m_header;
	private ViewPager m_pager;
	private PhotoSelectImageCheckBox m_box;
	private Button m_btnSend;
	private int m_maxNum;
	private boolean m_isFromMain;
	private boolean m_isSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_activity_photo_preview);
		BaseApplication.getInstance().onCreate(getApplication());
		m_selectPhotoMgr = MainApp.getInstance(this).getPhotoSelectListMgr();
		m_maxNum = getIntent().getIntExtra(PhotoSelectActivity.MAX_NUM, 9);
		m_isFromMain = getIntent().getBooleanExtra(PhotoSelectActivity.FROM, false);
		m_isSwitch = getIntent().getBooleanExtra(KEY_SWITCH, false);
		if (getIntent().getIntExtra(KEY_OPT, PhotoSelectActivity.OPT_PREVIEW_SELECTED) == PhotoSelectActivity.OPT_PREVIEW_ALL) {
			m_list = new ArrayList<ImageItem>(m_selectPhotoMgr.getCurrentImageList());
		} else {
			m_list = new ArrayList<ImageItem>();
			for (int i = 0; i < m_selectPhotoMgr.getSelectingSize(); i++) {
				m_list.add(m_selectPhotoMgr.getSelectingList().getByPosition(i));
			}
		}

		m_header = findViewById(R.id.page_head_bar);
		m_pager = findViewById(R.id.preview_pager);
		m_box = findViewById(R.id.checkbox_select_item);
		m_btnSend = findViewById(R.id.btn_send);
		m_pager.setAdapter(new PreviewAdapter());
		m_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				refresh();
			}
		});
		int index = getIntent().getIntExtra(KEY_INDEX, 0);
		m_pager.setCurrentItem(Math.max(0, Math.min(index, m_list.size() - 1)));
		initListener();
		refresh();
	}

	private void initListener() {
		m_header.setLeftBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackKeyDown();
			}
		});
		m_box.setOnCheckChangeListener(new OnImageCheckBoxCheckedChangeListener() {
			@Override
			public void onCheckedChanged(BaseImageCheckBox box, boolean isChecked) {
				if (m_list.isEmpty()) {
					return;
				}
				ImageItem item = m_list.get(m_pager.getCurrentItem());
				if (isChecked && m_selectPhotoMgr.getSelectingSize() >= m_maxNum) {
					box.setChecked(false);
					Toast.makeText(PhotoPreviewForResultActivity.this,
							getString(R.string.web_sdk_mention_max_upload_size) + m_maxNum + getString(R.string.web_sdk_photo_per),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (isChecked) {
					m_selectPhotoMgr.addSelectingItemByImageCheckBox(item);
				} else {
					m_selectPhotoMgr.removeSelectingItemByImageCheckBox(item);
				}
				refresh();
			}
		});
		m_btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_selectPhotoMgr.confirmSelect();
				if (!m_isSwitch) {
					setResult(RESULT_OK);
					onBackActivity();
				} else if (m_isFromMain) {
					MainApp.getWebBitmapCallBack().callBack(m_selectPhotoMgr.getSelectedPathList());
					m_selectPhotoMgr.clearAllSelectedMapAndList();
					MainApp.getInstance().getActMgr().cleanActivity();
				} else {
					ActivitySwitcher.switchBackToWithInputWebActivity(PhotoPreviewForResultActivity.this);
				}
			}
		});
	}

	private void refresh() {
		int size = m_selectPhotoMgr.getSelectingSize();
		if (!m_list.isEmpty()) {
			m_header.setTitle((m_pager.getCurrentItem() + 1) + "/" + m_list.size());
			m_box.setChecked(m_list.get(m_pager.getCurrentItem()).isSelected());
		}
		m_btnSend.setEnabled(size > 0);
		m_btnSend.setText(getResourceString(R.string.web_sdk_confirm) + (size > 0 ? "(" + size + ")" : ""));
	}

	@Override
	protected boolean onBackKeyDown() {
		setResult(RESULT_CANCELED);
		onBackActivity();
		return super.onBackKeyDown();
	}

	private class PreviewAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return m_list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(PhotoPreviewForResultActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			final String path = m_list.get(position).getImagePath();
			BaseApplication.getInstance().imageLoader.displayImage("file://" + path, iv);
			// A long press offers to save a copy of the photo to the phone.
			iv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					PhotoPreviewMenu.showPhysicalMenu(PhotoPreviewForResultActivity.this, v, path);
					return true;
				}
			});
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
