/*
 * Shows a grid of images from the shared PhotoSelectListMgr held by MainApp and lets the user pick
 * up to a maximum number before confirming. onCreate reads the limit and an origin flag from the
 * intent, then builds the views, the adapter and the listeners in that order. The adapter calls
 * refreshFootbar back through a listener, so the footer counts follow the manager's selecting
 * size. On confirm, a launch from the main flow hands the selected paths to MainApp's web bitmap
 * callback, clears the selection and cleans the activity stack; any other launch switches back to
 * the web input screen.
 */
package com.renletra.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renletra.R;
import com.renletra.adapter.ImageGridAdapter;
import com.renletra.core.MainApp;
import com.renletra.mgr.PhotoSelectListMgr;
import com.renletra.widget.bar.PageHeadBar;

public class PhotoSelectActivity extends BaseActivity {

	private PhotoSelectListMgr m_selectPhotoMgr = null;

	private MainApp m_app;

	private PageHeadBar m_header = null;

	private GridView m_gridView = null;

	private RelativeLayout m_mainFoot = null;

	private RelativeLayout m_variableInMainFoot = null;

	private Button btnPreview = null;

	private Button btnEdit = null;

	private Button m_btnSend = null;

	private RelativeLayout m_rlOriginalPhoto = null;

	private ImageView m_ivOriginalPhoto = null;

	private TextView m_txtOriginalPhoto = null;

	/**
	 * Static, so every instance shares one bitmap; each onCreate decodes it again and replaces it,
	 * and getDefaultBitmap exposes it without an instance.
	 */
	private static Bitmap defaultBitmap;

	private ImageGridAdapter mImageGridAdapter = null;

	/**
	 * Passed to the adapter as its image limit; with no "max_num" extra it is 9.
	 */
	private int m_maxNum;
	/**
	 * Chooses the confirm branch and whether the shared selection is cleared on create.
	 */
	private boolean m_isFromMain;

	public static final String MAX_NUM = "max_num";
	public static final String FROM = "from";

	public static final int OPT_PREVIEW_ALL = 0;
	public static final int OPT_PREVIEW_SELECTED = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Decoded before the layout and the adapter exist, so getDefaultBitmap already returns it
		// once the grid starts drawing.
		defaultBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.sdk_icon_list_image);
		m_app = MainApp.getInstance(this);
		m_selectPhotoMgr = m_app.getPhotoSelectListMgr();
		setContentView(R.layout.sdk_activity_photo_select);
		m_maxNum = getIntent().getIntExtra(MAX_NUM, 9);
		m_isFromMain = getIntent().getBooleanExtra(FROM, false);
		// Only a main-flow launch starts from an empty selection; other launches keep whatever the
		// shared manager already holds.
		if(m_isFromMain){
			MainApp.getInstance(this).getPhotoSelectListMgr().clearAllSelectedMapAndList();
		}
		// initView must follow setContentView to find the views, and its refreshFootbar needs
		// m_selectPhotoMgr to be set already.
		initView();
		initData();
		initListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the grid on every resume, so the cells show the shared manager's state when this
		// screen comes back.
		if(mImageGridAdapter != null)
		{
			mImageGridAdapter.notifyDataSetChanged();
		}
	}

	private void initListener() {
		m_header.setLeftBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackActivity();
			}
		});
		m_header.setRightBtnOnClickListener(0,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivitySwitcher.switchBackToWithInputWebActivity(PhotoSelectActivity.this);
			}
		});
		btnPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the preview and passes the origin flag so the next screen can take the
				// same branch.
				ActivitySwitcher.switchToPhotoPreviewActivity(PhotoSelectActivity.this,OPT_PREVIEW_ALL,OPT_PREVIEW_SELECTED,m_isFromMain);
			}
		});
		m_btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Confirmation runs first, so both branches work with the confirmed selection.
				m_selectPhotoMgr.confirmSelect();

				if (m_isFromMain) {
					PhotoSelectListMgr m_selectPhotoMgr = MainApp.getInstance(PhotoSelectActivity.this).getPhotoSelectListMgr();
					// The paths are read before the clear on the next line; in the other order the
					// callback would get the emptied list.
					MainApp.getWebBitmapCallBack().callBack(
							m_selectPhotoMgr.getSelectedPathList());
					m_selectPhotoMgr.clearAllSelectedMapAndList();
					
					MainApp.getInstance(PhotoSelectActivity.this).getActMgr().cleanActivity();

				} else {
					ActivitySwitcher.switchBackToWithInputWebActivity(PhotoSelectActivity.this);
				}
			}
		});
	}

	private void initData() {
		// initSelect runs before the adapter is built from the current image list and before
		// recoverSelecting.
		m_selectPhotoMgr.initSelect();
		mImageGridAdapter = new ImageGridAdapter(this, m_selectPhotoMgr.getCurrentImageList());
		mImageGridAdapter.setMaxImgNum(m_maxNum);
		// The adapter triggers refreshFootbar through this callback, which keeps the footer in
		// step with taps in the grid.
		mImageGridAdapter.setOnRefreshFootBar(new ImageGridAdapter.OnRefreshFootBar() {
			
			@Override
			public void onRefresh() {
				refreshFootbar();
			}
		});
		// recoverSelecting runs before the adapter is attached to the grid and bound to the
		// manager.
		m_selectPhotoMgr.recoverSelecting();
		m_gridView.setAdapter(mImageGridAdapter);
		m_selectPhotoMgr.bindAdapter(mImageGridAdapter);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		m_header = findViewById(R.id.page_head_bar);
		m_gridView = findViewById(R.id.photo_select_pull);
		m_mainFoot = findViewById(R.id.layout_photo_select_root);
		m_variableInMainFoot = findViewById(R.id.foot_variable_rl);
		btnPreview = findViewById(R.id.btn_preview);
		btnEdit = findViewById(R.id.btn_edit);
		m_btnSend = findViewById(R.id.btn_send);
		m_rlOriginalPhoto = findViewById(R.id.rl_original_photo);
		m_ivOriginalPhoto = findViewById(R.id.select_photo_box_original_photo);
		m_txtOriginalPhoto = findViewById(R.id.textView_original_photo);

		// The edit button stays hidden, yet refreshFootbar still toggles whether it is enabled.
		btnEdit.setVisibility(View.GONE);
		m_ivOriginalPhoto.setVisibility(View.GONE);
		m_txtOriginalPhoto.setVisibility(View.GONE);
		refreshHeader();
		refreshFootbar();
	}

	private void refreshHeader() {
		String title = m_selectPhotoMgr.getCurrentAlbumName();
		m_header.setTitle(title);
	}

	/**
	 * Example: with 3 images selecting, preview is enabled and reads the preview string plus
	 * "(3)", and send gets the light blue background, the confirm string plus "(3)", and is
	 * enabled; with 0, both labels lose the suffix and both buttons are disabled. Edit is enabled
	 * only at exactly 1.
	 */
	public void refreshFootbar() {
		int selectingSize = m_selectPhotoMgr.getSelectingSize();
		m_variableInMainFoot.setVisibility(View.VISIBLE);
		btnPreview.setEnabled(selectingSize > 0);
		btnPreview.setText(getResourceString(R.string.web_sdk_preview)
				+ ((selectingSize>0) ? ("("+selectingSize+")"):""));

		m_btnSend.setBackgroundResource(((selectingSize > 0) ? R.drawable.sdk_btn_light_blue
				: R.drawable.sdk_btn_lightblue_enabled_false));
		String text = getResourceString(R.string.web_sdk_confirm)
				+ ((selectingSize > 0) ? ("(" + selectingSize + ")") : "");
		m_btnSend.setText(text);
		btnEdit.setEnabled(selectingSize == 1);
		m_btnSend.setEnabled(selectingSize >= 1);

	}

	@Override
	protected boolean onBackKeyDown() {
		// The screen closes through onBackActivity before the base class handles the key.
		onBackActivity();
		return super.onBackKeyDown();
	}

	public static Bitmap getDefaultBitmap() {
		return defaultBitmap;
	}

	public int getMaxNum() {
		return m_maxNum;
	}
	
	public boolean isFromMain() {
		return m_isFromMain;
	}

}
