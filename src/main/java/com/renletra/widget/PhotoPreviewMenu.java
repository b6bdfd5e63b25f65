/*
 * Shows a one-button menu that copies a given image file into the app's root save folder and
 * announces the copy to the media scanner. The source path is fixed at construction. A missing
 * path or file, or a failed copy, only produces a toast.
 */
package com.renletra.widget;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renletra.R;
import com.renletra.activity.BaseActivity;
import com.renletra.core.MainApp;
import com.renletra.misc.CCLog;
import com.renletra.misc.CCUtility;

import java.io.File;

/**
 * Description: 显示保存到手机的菜单
 */
public class PhotoPreviewMenu extends BaseButtonsMenu
{
	private static final int KEY_SAVE_TO_PHONE = 0;
	private static final int[] KEYS = new int[]{KEY_SAVE_TO_PHONE};

	private BaseActivity m_act = null;

	private String m_filePath="" ;//文件路径

	protected PhotoPreviewMenu( BaseActivity act, String path, int layout_id )
	{
		super( act,  layout_id );

		this.m_act = act;
		this.m_filePath = path ;
		int[] TEXTS = new int[]{ R.string.web_sdk_save_to_phone};
		this.initMenu( KEYS, TEXTS );
	}

	public static PhotoPreviewMenu showPhysicalMenu( BaseActivity act, View anchor,String filepath )
	{
		PhotoPreviewMenu menu = new PhotoPreviewMenu( act, filepath, R.layout.sdk_base_buttons_menu_for_round_corner );
		menu.displayMenu( anchor );
		CCLog.i( "PhotoPreviewMenu", "onCreate: PhotoAlbumForResultActivity" );
		return menu;
	}
	

	@Override
	protected void onButtonClick( int key )
	{
		switch( key )
		{

			case KEY_SAVE_TO_PHONE:
			{
				if(this.m_filePath == null )
				{
					m_act.showToast(m_act.getResourceString(R.string.web_sdk_file_not_exist));
					return;
				}
				File file = new File(this.m_filePath);
				if(file.exists())
				{

					// The name after the last slash, such as x.jpg from /a/b/x.jpg, goes to
					// makeSavedImageName along with the file to form the saved name; a path with
					// no slash is used whole, since lastIndexOf gives -1.
					String save_path = CCUtility.makeSavedImageName(this.m_filePath.substring(this.m_filePath.lastIndexOf("/") + 1),file);
					// The destination is the root path and the saved name joined with no separator
					// added between them.
					String des_file_path = MainApp.getInstance(m_act).getFileMgr( m_act ).getRootPath() + save_path;
					if(CCUtility.fileCopy(this.m_filePath,des_file_path))
					{
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

						// The scanner takes only a file:// URI, on every version; this broadcast
						// is exempt from the file URI check of Android 7.0 and later.
						intent.setData(Uri.fromFile(new File(des_file_path)));
						// The broadcast asks the media scanner to index the new copy so gallery
						// apps can list it.
						m_act.sendBroadcast(intent);
						m_act.showToast(m_act.getResourceString(R.string.web_sdk_copy_success));
					}
					else
						m_act.showToast(m_act.getResourceString(R.string.web_sdk_copy_failed));
				}
				else
				{
					m_act.showToast(m_act.getResourceString(R.string.web_sdk_file_not_exist));
				}

				break;
			}
		}
	}

}
