/*
 * Same album list as PhotoAlbumActivity, but used in a result flow. Picking an album sorts it,
 * stores it in PhotoSelectListMgr, and launches PhotoSelectForResultActivity for a result. The
 * request code comes from the launcher's "code" extra. When that child returns anything other than
 * RESULT_CANCELED, the result code is passed back as this activity's own result and the screen
 * closes. The header back button and the back key both report RESULT_CANCELED.
 */
package com.renletra.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.renletra.R;
import com.renletra.adapter.ImageBucketAdapter;
import com.renletra.core.MainApp;
import com.renletra.mgr.PhotoSelectListMgr;
import com.renletra.misc.AlbumHelper;
import com.renletra.misc.CCLog;
import com.renletra.misc.PermissionController;
import com.renletra.obj.ImageBucket;
import com.renletra.obj.ImageItem;
import com.renletra.widget.bar.PageHeadBar;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class PhotoAlbumForResultActivity extends BaseActivity {

	private PageHeadBar m_header = null;
	private ListView m_lv = null;

	private MainApp m_app = null;
	private PhotoSelectListMgr m_selectPhotoMgr = null;
	private ImageBucketAdapter m_adapter;
	private AlbumHelper m_helper;
	private static Bitmap defaultBitmap;
    private int m_maxNum;
    private boolean m_isFromMain;
	private static final String TAG = PhotoAlbumForResultActivity.class.getSimpleName();
	private PermissionController permissionController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Static bitmap shared through getDefaultBitmap, replaced on each onCreate.
		defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sdk_icon_list_image);
		
		super.onCreate(savedInstanceState);
		m_app = MainApp.getInstance(this);
		m_selectPhotoMgr = m_app.getPhotoSelectListMgr();
		this.setContentView(R.layout.sdk_activity_photo_album);
		
	    // These literal keys carry the same strings as PhotoAlbumActivity.MAX_NUM and FROM.
	    m_maxNum = getIntent().getIntExtra("max_num", 9);
	    m_isFromMain = getIntent().getBooleanExtra("from", false);

		initView();

		permissionController = new PermissionController();
		permissionController.checkPermissions(this, new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE
		}, new PermissionController.IPermissionCallback() {
			@Override
			public void onAllow() {
				// The adapter must exist before initListener attaches its click listener.
				initData();

				initListener();
			}

			@Override
			public void onWait() {
			}

			@Override
			public void onDenied() {
				Toast.makeText(PhotoAlbumForResultActivity.this, "没有存储权限", Toast.LENGTH_SHORT).show();
				onBackKeyDown();
			}
		});
	}

	private void initListener() {
		m_header.setLeftBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is set before closing so the launcher sees a cancellation.
				setResult(RESULT_CANCELED);
				onBackActivity();
			}
		});

		m_adapter.setOnItemClickListener(new ImageBucketAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				ImageBucket imageBucket = m_adapter.getItemByPosition(position);
				LinkedList<ImageItem> list = imageBucket.getImageList();
				Collections.sort(list, new Comparator<ImageItem>() {
                    @Override
                    public int compare(ImageItem o1, ImageItem o2) {
                        // Newest first, because the negated compareTo reverses the date order.
                        return -o1.getDateAdded().compareTo(o2.getDateAdded());
                    }
                });
				m_selectPhotoMgr.setCurrentImageList(list);
				m_selectPhotoMgr.setCurrentAlbumName(imageBucket.getBucketName());

				Intent intent = new Intent(PhotoAlbumForResultActivity.this, PhotoSelectForResultActivity.class);
				intent.putExtra("max_num", m_maxNum);
				intent.putExtra("from", m_isFromMain);
				// The request code is taken from the "code" extra, with 3 as the default.
				// onActivityResult only acts on 3 or 4, so with code 5 a finished selection never
				// closes this screen.
				startActivityForResult(intent, getIntent().getIntExtra("code", 3));
			}
		});
	}

	private void initData() {
		m_helper = AlbumHelper.getHelper();
		m_helper.init(getApplicationContext());
		m_adapter = new ImageBucketAdapter(this,  m_helper.getImagesBucketList(true));
		m_lv.setAdapter(m_adapter);
	}

	private void initView() {
		m_header = findViewById(R.id.page_head_bar);
		m_lv = findViewById(R.id.album_list);
	}

	@Override
	protected boolean onBackKeyDown() {
		// The back key also reports cancellation to the launcher.
		setResult(RESULT_CANCELED);
		this.onBackActivity();
		return super.onBackKeyDown();
	}

	public static Bitmap getDefaultBitmap() {
		return defaultBitmap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel from the selection screen keeps the user here to pick another album. Any other
		// code, such as RESULT_OK, is forwarded, but only the code: the child's data intent is not
		// passed on.
		if (requestCode == 3 || requestCode == 4) {
		    CCLog.i(TAG, "onActivityResult: " + resultCode);
		    if (resultCode == RESULT_CANCELED) {
		        return;
            }
			setResult(resultCode);
			onBackActivity();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (permissionController != null) {
			permissionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
