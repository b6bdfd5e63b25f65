package com.renletra.activity;

import android.app.Activity;
import android.content.Intent;

import com.zallarix.lib.showlargeimage.demo.BrowserLargeImageActivity;
import com.zallarix.lib.showlargeimage.showimage.ShowImageWindowActivity;

import java.util.ArrayList;

/** Starts the web and photo screens with the extras they read. */
public class ActivitySwitcher {

	public static void switchToWithInputWebActivity(Activity act, String url, boolean showNavbar) {
		Intent intent = new Intent(act, WithInputToolWebActivity.class);
		intent.putExtra(WithInputToolWebActivity.KEY_URL, url);
		intent.putExtra(WithInputToolWebActivity.KEY_HEAD_BAR, showNavbar);
		act.startActivity(intent);
	}

	/** Back to the web screen under the photo screens, which then shows the picked photos. */
	public static void switchBackToWithInputWebActivity(Activity act) {
		Intent intent = new Intent(act, WithInputToolWebActivity.class);
		intent.putExtra(WithInputToolWebActivity.KEY_PHOTO, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		act.startActivity(intent);
	}

	public static void switchToPhotoAlbumActivity(Activity act, int maxNum, boolean fromMain) {
		Intent intent = new Intent(act, PhotoAlbumActivity.class);
		intent.putExtra(PhotoAlbumActivity.MAX_NUM, maxNum);
		intent.putExtra(PhotoAlbumActivity.FROM, fromMain);
		act.startActivity(intent);
	}

	public static void switchToPhotoSelectActivity(Activity act, int maxNum, boolean fromMain) {
		Intent intent = new Intent(act, PhotoSelectActivity.class);
		intent.putExtra(PhotoSelectActivity.MAX_NUM, maxNum);
		intent.putExtra(PhotoSelectActivity.FROM, fromMain);
		act.startActivity(intent);
	}

	/**
	 * Preview of the photos being picked (opt: PhotoSelectActivity.OPT_PREVIEW_ALL or
	 * OPT_PREVIEW_SELECTED) from the given index; confirming goes on as the select screen does.
	 */
	public static void switchToPhotoPreviewActivity(Activity act, int index, int opt, boolean fromMain) {
		Intent intent = new Intent(act, PhotoPreviewForResultActivity.class);
		intent.putExtra(PhotoPreviewForResultActivity.KEY_INDEX, index);
		intent.putExtra(PhotoPreviewForResultActivity.KEY_OPT, opt);
		intent.putExtra(PhotoPreviewForResultActivity.KEY_SWITCH, true);
		intent.putExtra(PhotoSelectActivity.FROM, fromMain);
		act.startActivity(intent);
	}

	/** Preview of a list of image URLs (or paths) from the given index, in the image browser. */
	public static void switchToPhotoPreviewActivity(Activity act, int index, ArrayList<String> urlList, boolean fromMain) {
		Intent intent = new Intent(act, BrowserLargeImageActivity.class);
		intent.putStringArrayListExtra(ShowImageWindowActivity.EXTRA_URLS, urlList);
		intent.putExtra(ShowImageWindowActivity.EXTRA_INDEX, index);
		act.startActivity(intent);
	}
}
