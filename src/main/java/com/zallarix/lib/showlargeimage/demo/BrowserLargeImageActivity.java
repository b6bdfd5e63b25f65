/*
 * Subclass of the large-image window that supplies the placeholder bitmap, the bitmap shown while
 * an image opens, and a two-item action menu. setMoveViewImage tries a cached bitmap keyed by the
 * original URL and the screen size, then the item's own cache key, and finally the lazily loaded
 * default bitmap. Menu taps are matched by the tapped row's text against midleDialogData, so the
 * labels from getMidleDialogData must equal that array in text and order. The default bitmap is
 * recycled in onDestroy.
 */
package com.zallarix.lib.showlargeimage.demo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zallarix.lib.base.BaseApplication;
import com.zallarix.lib.showlargeimage.showimage.OnImageInfo;
import com.zallarix.lib.showlargeimage.showimage.RoundProgressBar;
import com.zallarix.lib.showlargeimage.showimage.ScreenManager;
import com.zallarix.lib.showlargeimage.showimage.ShowImageWindowActivity;
import com.zallarix.lib.showlargeimage.showimage.ViewInterface;
import com.zallarix.lib.showlargeimage.utils.Utils;
import com.zallarix.lib.utils.ZallarixToast;
import com.zallarix.lib.utils.ImageUtil;

public class BrowserLargeImageActivity extends ShowImageWindowActivity{
	
	/**
	 * Reference labels compared against the tapped row text in onMidleDialogItemClicked; index 0
	 * saves the image, index 1 calls tip.
	 */
	private String[] midleDialogData = {"保存到手机","举报"};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setMoveViewImage(OnImageInfo imageInfo) {
		if (imageInfo == null) {
			moveView.setImageBitmap(getDefaultBitmap());
		}else{			
			// The primary key comes from the original URL and the current screen size; a missing
			// or recycled hit falls through to the item's own cache key.
			String key = Utils.handleUrl(imageInfo.getOriginalImageUrl(), 1);
			key = Utils.getCacheImageKey(key, true, ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight());
			Bitmap bitmap = BaseApplication.getInstance().getBitmap(key);
			if (bitmap == null || bitmap.isRecycled()) {
				String cacheUrlKey = imageInfo.getCacheUrlKey();
				if (cacheUrlKey != null) {
					bitmap = BaseApplication.getInstance().getBitmap(cacheUrlKey);	
				}
			}
			// A recycled bitmap cannot be drawn, so a miss on both keys ends at the placeholder.
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = getDefaultBitmap();
			}
			moveView.setImageBitmap(bitmap);
		}
	}
	
	@Override
	protected boolean isLoadImageByDefaultMethod(){
		return true;
	}

	@Override
	protected void loadImage(OnImageInfo imageInfo,
			final ViewInterface viewInterface,final RoundProgressBar progressBar) {
	}
	
	@Override
	protected String[] getMidleDialogData(OnImageInfo imageInfo){
		// Returns a fresh array with the same labels as midleDialogData, because click handling
		// relies on text equality with that field.
		return new String[]{"保存到手机","举报"};
	}
	
	private Bitmap defaultBitmap;
	
	@Override
	protected Bitmap getDefaultBitmap(){
		// Loaded once from assets and reused on later calls; onDestroy recycles this same
		// instance.
		if(defaultBitmap == null){
			defaultBitmap = ImageUtil.getBitmapFromAsset(this, "showlargeimg_resource_cannotdelete/default_img.png");
		}
		return defaultBitmap;
	}
	
	@Override
	protected void onMidleDialogItemClicked(OnImageInfo imageInfo,
			AdapterView<?> parent, View view, int position, long id) {
		// The cast works because MidleDialog.onClick passes the row's TextView as the clicked
		// view.
		String itemTextString = ((TextView) view).getText().toString();
		
		if(itemTextString.equals(midleDialogData[0])){
			String result = ImageUtil.savePhotoToPhone(this,imageInfo);
			// A null or empty result means the save failed; otherwise the result is shown as the
			// saved location.
			if(TextUtils.isEmpty(result)){				
				ZallarixToast.show("保存失败");
			}else{				
				ZallarixToast.show("已成功保存到"+result);
			}
		}else if(itemTextString.equals(midleDialogData[1])){
			tip(imageInfo);
		}
	}
	
	private void tip(OnImageInfo imageInfo){
		
	}
	
	@Override
	protected void onDestroy() {
		// Once recycled, the bitmap can no longer be drawn, so nothing may use it after the
		// activity is destroyed.
		if(defaultBitmap != null){
			defaultBitmap.recycle();
		}
		super.onDestroy();
	}
}
