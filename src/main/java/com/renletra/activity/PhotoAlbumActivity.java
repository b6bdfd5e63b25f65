/*
 * Lists the device's image albums and opens the chosen one for photo selection.
 * READ_EXTERNAL_STORAGE is checked first; only when it is allowed are the album list and listeners
 * set up. If it is denied, a toast is shown and the screen backs out. Tapping an album sorts its
 * images newest first, stores the list and album name in the shared PhotoSelectListMgr, and
 * switches to the selection screen. The max count and origin flag from the launching intent are
 * passed along. Permission results are forwarded to the PermissionController so its callback can
 * fire.
 */
package com.renletra.activity;

import android.Manifest;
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
import com.renletra.misc.PermissionController;
import com.renletra.obj.ImageBucket;
import com.renletra.obj.ImageItem;
import com.renletra.widget.bar.PageHeadBar;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class PhotoAlbumActivity extends BaseActivity {

	private PageHeadBar m_header = null;
	private ListView m_lv = null;

	private MainApp m_app = null;
	private PhotoSelectListMgr m_selectPhotoMgr = null;
	private ImageBucketAdapter m_adapter;
	private AlbumHelper m_helper;
	private static Bitmap defaultBitmap;
    private int m_maxNum;
    private boolean m_isFromMain;

    private PermissionController permissionController;

    /**
     * Intent extra keys read in onCreate.
     */
    public static final String MAX_NUM = "max_num";
    public static final String FROM = "from";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Decoded before super.onCreate into a static field, shared through getDefaultBitmap. It
		// is replaced on every onCreate.
		defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sdk_icon_list_image);
		
		super.onCreate(savedInstanceState);
		m_app = MainApp.getInstance(this);
		m_selectPhotoMgr = m_app.getPhotoSelectListMgr();
		this.setContentView(R.layout.sdk_activity_photo_album);
	    // Up to 9 photos when the launcher gives no limit.
	    m_maxNum = getIntent().getIntExtra(MAX_NUM, 9);
	    m_isFromMain = getIntent().getBooleanExtra(FROM, false);

		// The views are looked up before the permission check because initData and initListener
		// use them.
		initView();

		permissionController = new PermissionController();
		permissionController.checkPermissions(this, new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE
		}, new PermissionController.IPermissionCallback() {
			@Override
			public void onAllow() {
				// initData must run first because initListener registers on m_adapter. Until
				// permission is allowed, neither the list nor the header button listener exists.
				initData();

				initListener();
			}

			@Override
			public void onWait() {
			}

			@Override
			public void onDenied() {
				Toast.makeText(PhotoAlbumActivity.this, "没有存储权限", Toast.LENGTH_SHORT).show();
				onBackKeyDown();
			}
		});
	}

	private void initListener() {
		m_header.setLeftBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackActivity();
			}
		});

		m_adapter.setOnItemClickListener(new ImageBucketAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				ImageBucket imageBucket = m_adapter.getItemByPosition(position);
				LinkedList<ImageItem> list = imageBucket.getImageList();
				// Sorts the list returned by getImageList newest first. Negating compareTo
				// reverses the natural order of getDateAdded.
				Collections.sort(list, new Comparator<ImageItem>() {
                    @Override
                    public int compare(ImageItem o1, ImageItem o2) {
                        return -o1.getDateAdded().compareTo(o2.getDateAdded());
                    }
                });
				// The image list travels through the shared manager; only the max count and origin
				// flag go into the switch call.
				m_selectPhotoMgr.setCurrentImageList(list);
				m_selectPhotoMgr.setCurrentAlbumName(imageBucket.getBucketName());

				ActivitySwitcher.switchToPhotoSelectActivity(PhotoAlbumActivity.this, m_maxNum, m_isFromMain);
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
		this.onBackActivity();
		return super.onBackKeyDown();
	}

	/**
	 * Null until some instance of this activity has run onCreate.
	 */
	public static Bitmap getDefaultBitmap() {
		return defaultBitmap;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (permissionController != null) {
            permissionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
