/*
 * Shows a two-button menu that lets the user either capture a new photo with the system camera or
 * pick up to nine images from the app's album screen. Taking a photo checks camera permission, or
 * requests it, then prepares a cache file. It reports that file's path through the PhotoPath
 * callback and starts the camera for result GET_IMAGE_VIA_CAMERA, so the caller knows where the
 * camera will write. Album selection opens one of two picker screens depending on an app-wide
 * flag.
 */
package com.renletra.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.renletra.R;
import com.renletra.activity.ActivitySwitcher;
import com.renletra.activity.PhotoAlbumForResultActivity;
import com.renletra.core.MainApp;
import com.renletra.misc.CCLog;
import com.renletra.misc.MyFileProvider;
import com.renletra.misc.PermissionController;

import java.io.File;

/**
 * Description: 提供拍照、相册选择两个button列表的菜单
 */
public class PhotoChannelMenu extends BaseButtonsMenu
{

	public interface PhotoPath
	{
		void setPath(String path);
	}
	
	/**
	 * Request code for the camera intent, returned to the hosting activity together with the
	 * capture result.
	 */
	public static final int GET_IMAGE_VIA_CAMERA = 1;

	private static final int KEY_TAKE_PHOTO = 0;
	private static final int KEY_ALBUM_SELECT = 1;
	/**
	 * Keys pair by index with the label resources passed to initMenu, and onButtonClick switches
	 * on them.
	 */
	private static final int[] KEYS = new int[]{KEY_TAKE_PHOTO, KEY_ALBUM_SELECT};

	private Activity m_act = null;
	private PhotoPath mPath;

	protected PhotoChannelMenu(Context context, int layout_id )
	{
		super(context, layout_id);
		// The context must be an Activity, since results are requested through
		// startActivityForResult on it.
		this.m_act = (Activity) context;

		int[]TEXTS= new int[]{R.string.web_sdk_take_photo,R.string.web_sdk_pick_photo};
		this.initMenu(KEYS, TEXTS);
	}

	public static PhotoChannelMenu showPhysicalMenu (Activity act, View view, PhotoPath path){

		PhotoChannelMenu menu = new PhotoChannelMenu( act, R.layout.sdk_base_buttons_menu_for_round_corner);
		menu.displayMenu( view );
		// The path callback is set after the menu is shown, and it is read only when the camera
		// button starts a capture.
		menu.setPhotoPath(path);
		return menu;
	}
	
	public void setPhotoPath(PhotoPath path)
	{
		mPath = path;
	}

	@Override
	protected void onButtonClick(int key)
	{
		switch (key)
		{
			case KEY_TAKE_PHOTO:
			{
				MainApp.getInstance().getPhotoSelectListMgr().initSelect();
				if(PermissionController.hasPermissions(m_act, new String[]{Manifest.permission.CAMERA}))
					startTookPhoto();
				else
				{
					PermissionController pc =  new PermissionController();
					// If permission is denied nothing happens, while onAllow starts the same
					// capture as when permission is already granted.
					pc.checkPermissions(m_act, new String[]{Manifest.permission.CAMERA}, new PermissionController.IPermissionCallback() {
						@Override
						public void onWait() {
							;
						}

						@Override
						public void onAllow() {
							CCLog.i("WebBrowser", "request Camera Permission allow222");
							startTookPhoto();
						}

						@Override
						public void onDenied() {
							;
						}
					});
				}
				break;
			}
			case KEY_ALBUM_SELECT:
			{
				// Both branches open an album picker limited to 9 images; the new-logic branch
				// requests result code 3 directly on the activity.
				if(MainApp.getInstance().mIsNewLogic) {
					Intent intent = new Intent(m_act, PhotoAlbumForResultActivity.class);
					intent.putExtra("max_num", 9);
					intent.putExtra("from", false);
					intent.putExtra("code", 3);
					m_act.startActivityForResult(intent, 3);
				} else{
					ActivitySwitcher.switchToPhotoAlbumActivity( this.m_act, 9, false );
				}
				break;
			}
		}
	}

	/**
	 * 没有外部存储读写权限时改用应用私有目录保存照片
	 */
	private void startTookPhoto(){
		if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
		{
			try
			{
				String path = Environment.getExternalStorageDirectory().getPath();
				// Without both storage permissions the photo goes under the app's own external
				// files directory, which needs no storage permission, instead of the shared
				// storage root.
				if(!PermissionController.hasPermissions(m_act, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) ){
					path = this.m_act.getExternalFilesDir(null).getPath();
					CCLog.i("PhotoChannelmenu","change external to internal");
				}
				CCLog.i("path is",path);
				path += ( File.separator + "cache" + File.separator );
				File cache_dir = new File( path );
				if( !cache_dir.exists() )
					cache_dir.mkdirs();
				Intent it = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
				// Naming by current milliseconds gives each capture its own file, such as
				// p12345.jpg inside the cache folder.
				String cache_file_name = "p" + System.currentTimeMillis() + ".jpg";
				File cache_file = new File( cache_dir, cache_file_name );
				// The path is reported before the camera starts because, with EXTRA_OUTPUT set,
				// the capture result does not carry the image location.
				if( mPath != null )
					mPath.setPath(cache_file.getAbsolutePath() );

				Uri uriForFile;  //版本兼容
				if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N){  //适配7.0
					String provider = m_act.getPackageName()+ ".fileprovider";
					uriForFile = MyFileProvider.getUriForFile(m_act, provider, cache_file);
				} else {
					uriForFile = Uri.fromFile(cache_file);
				}

				it.putExtra("orientation",0);
				it.putExtra(MediaStore.EXTRA_OUTPUT,uriForFile);

				this.m_act.startActivityForResult( it, GET_IMAGE_VIA_CAMERA );
			}
			catch( Exception e )
			{
				CCLog.e( "PhotoChannelMenu", "catch exception: " + e.getMessage() );
				Toast.makeText(this.m_act, this.m_act.getString( R.string.web_sdk_save_path_not_found ), Toast.LENGTH_SHORT ).show();
			}
		}
		else
		{
			Toast.makeText(this.m_act, this.m_act.getString( R.string.web_sdk_sdcard_not_found ), Toast.LENGTH_SHORT ).show();
		}
	}

}
