/*
 * Grid picker like PhotoSelectActivity, but it reports its outcome to the activity that started it
 * through result codes. onCreate reads "max_num" and "from", optionally clears the shared
 * selection, then runs initView, initData and initListener in that order. Preview is started for a
 * result, and onActivityResult forwards any non-cancelled answer to this screen's caller before
 * closing. Confirm either delivers the selected paths to MainApp's web bitmap callback and cleans
 * the activity stack, or returns RESULT_OK; the header's right button and the back key return
 * RESULT_CANCELED.
 */
package com.renletra.activity;

import android.content.Intent;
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
import com.renletra.misc.CCLog;
import com.renletra.widget.bar.PageHeadBar;

public class PhotoSelectForResultActivity extends BaseActivity {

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
	 * Log tag used by onActivityResult.
	 */
	private static final String TAG = "PhotoSelectForResultActivity";

	/**
	 * Shared by all instances and replaced on each onCreate.
	 */
	private static Bitmap defaultBitmap;

	private ImageGridAdapter mImageGridAdapter = null;

	private int m_maxNum;
	/**
	 * Main-flow launches clear the selection on create and deliver through the web callback
	 * instead of a result code.
	 */
	private boolean m_isFromMain;
	
	public static final int OPT_PREVIEW_ALL = 0;
	public static final int OPT_PREVIEW_SELECTED = 1;
	/**
	 * Request code that onActivityResult uses to recognise the preview's answer.
	 */
	private static final int REQ_PHOTO_PREVIEW = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.sdk_icon_list_image);
		m_app = MainApp.getInstance(this);
		m_selectPhotoMgr = m_app.getPhotoSelectListMgr();
		setContentView(R.layout.sdk_activity_photo_select);
		// No extra gives a limit of 9.
		m_maxNum = getIntent().getIntExtra("max_num", 9);
		m_isFromMain = getIntent().getBooleanExtra("from", false);
		if(m_isFromMain){
			MainApp.getInstance().getPhotoSelectListMgr().clearAllSelectedMapAndList();
		}
		// initView needs the content view and the manager, because its refreshFootbar reads the
		// selecting size.
		initView();
		initData();
		initListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the grid on each resume, including the return from the preview started below.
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
				// The cancel result is set before closing so the caller receives it.
				setResult(RESULT_CANCELED);
				onBackActivity();
			}
		});
		btnPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PhotoSelectForResultActivity.this, PhotoPreviewForResultActivity.class);
				intent.putExtra("index", OPT_PREVIEW_ALL);
				// The answer arrives in onActivityResult under REQ_PHOTO_PREVIEW.
				startActivityForResult(intent, REQ_PHOTO_PREVIEW);
			}
		});
		m_btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Runs before both branches, so each sees the confirmed selection.
				m_selectPhotoMgr.confirmSelect();

				if (m_isFromMain) {
					PhotoSelectListMgr m_selectPhotoMgr = MainApp.getInstance().getPhotoSelectListMgr();
					// The path list is read before it is cleared on the next line.
					MainApp.getWebBitmapCallBack().callBack(
							m_selectPhotoMgr.getSelectedPathList());
					m_selectPhotoMgr.clearAllSelectedMapAndList();
					MainApp.getInstance().getActMgr().cleanActivity();
				} else {
					// RESULT_OK tells the caller to read the selection from the shared manager.
					setResult(RESULT_OK);
					onBackActivity();
				}
			}
		});
	}

	private void initData() {
		// Prepares the manager before the adapter takes its current image list.
		m_selectPhotoMgr.initSelect();
		mImageGridAdapter = new ImageGridAdapter(this, m_selectPhotoMgr.getCurrentImageList());
		mImageGridAdapter.setMaxImgNum(m_maxNum);
		// Lets the adapter refresh the footer counts after the selection changes.
		mImageGridAdapter.setOnRefreshFootBar(new ImageGridAdapter.OnRefreshFootBar() {
			
			@Override
			public void onRefresh() {
				refreshFootbar();
			}
		});
		// Restores the selection before the adapter is attached and bound.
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

		// Edit stays hidden even though refreshFootbar sets its enabled state.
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
	 * Example: 2 selecting gives enabled preview and send labelled with "(2)" and the light blue
	 * background; 0 drops the suffix and disables both. Edit is enabled only when exactly 1 is
	 * selecting.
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
		// Back counts as cancel, and it is set before the screen closes.
		setResult(RESULT_CANCELED);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the preview request is handled; other request codes are ignored.
		if(requestCode == REQ_PHOTO_PREVIEW){
			CCLog.i(TAG, "onActivityResult: " + resultCode);
			// A cancelled preview leaves this screen open so the user can keep selecting.
			if(resultCode == RESULT_CANCELED)
			{
				return;
			}
			// Any other code is passed on unchanged; for example, RESULT_OK from the preview
			// closes this screen with RESULT_OK for its caller.
			setResult(resultCode);
			onBackActivity();
		}
	}

}
