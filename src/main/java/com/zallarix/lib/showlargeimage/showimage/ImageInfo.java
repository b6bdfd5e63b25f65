/*
 * Mutable record for one image, implementing OnImageInfo: thumbnail, normal and compressed URLs,
 * sizes, and progress for loading the original. Several getters choose a source at call time.
 * getOriginalImageUrl prefers compressImageUrl when it is a local path, and getCompressImageUrl
 * returns compressImageUrl only when isOrigin is 1. isShowOriginalView checks the disk cache, and
 * getDateModified fills dateModified on demand from the thumbnail file's timestamp.
 */
package com.zallarix.lib.showlargeimage.showimage;

import com.zallarix.lib.base.BaseApplication;
import com.zallarix.lib.showlargeimage.utils.Utils;

import java.io.File;

public class ImageInfo implements OnImageInfo {
	public int height;
	public long fileSize;	
	public String smallUrl;//缩略图URL
	public String url;//正常URL
	public String cacheUrl;
	public int objId;
	public long dateModified;
	public int width;
	public int realWidth;
	public int realHeight;
	/**
	 * Only the value 1 is tested; every other value is treated the same.
	 */
	public int isOrigin;
	public String compressImageUrl;
	public boolean isShowOriginalView;
	public boolean selected = false;
	
	public ImageInfo() {
		
	}
	
	/**
	 * Copies every field except dateModified, which stays 0 in the copy and is recomputed by
	 * getDateModified on first use.
	 */
	public ImageInfo(ImageInfo imageInfo){
		this.smallUrl = imageInfo.smallUrl;
		this.url = imageInfo.url;
		this.selected = imageInfo.selected;
		this.cacheUrl = imageInfo.cacheUrl;
		this.objId = imageInfo.objId;
		this.width = imageInfo.width;
		this.height = imageInfo.height;
		this.isOrigin = imageInfo.isOrigin;
		this.fileSize = imageInfo.fileSize;
		this.compressImageUrl = imageInfo.compressImageUrl;
		this.realWidth = imageInfo.realWidth;
		this.realHeight = imageInfo.realHeight;
		this.isShowOriginalView = imageInfo.isShowOriginalView;
		this.percent = imageInfo.percent;
		this.percentStr = imageInfo.percentStr;
	}
	
	@Override
	public String getCacheUrlKey() {
		return cacheUrl;
	}
	
	@Override
	public boolean isUseNormalImageView() {
		return false;
	}

	@Override
	public String getThumUrl() {
		return smallUrl;
	}

	@Override
	public String getCompressImageUrl() {
		// With isOrigin 1 the compressed URL is returned. Otherwise the call defers to
		// getOriginalImageUrl, which may still return compressImageUrl when it is local.
		if(isOrigin == 1){
			return compressImageUrl;
		}else{
			return getOriginalImageUrl();
		}
	}

	@Override
	public String getOriginalImageUrl() {
		// A compressed copy that is already on local storage takes precedence over the remote url.
		if(Utils.isLocalPath(compressImageUrl)){
			return compressImageUrl;
		}
		return url;
	}

	@Override
	public long getDateModified() {
		// Zero means not yet known; a missing file leaves it at 0, so the lookup repeats on every
		// call. A null smallUrl makes the File constructor throw NullPointerException.
		if(dateModified == 0){	
			File file = new File(smallUrl);
			if(file.exists()){
				dateModified = file.lastModified();
			}
		}
		return dateModified;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getRealWidth() {
		return realWidth;
	}

	@Override
	public int getRealHeight() {
		return realHeight;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	@Override
	public void setRealWidth(int realWidth) {
		this.realWidth = realWidth;
		
	}

	@Override
	public void setRealHeight(int realHeight) {
		this.realHeight = realHeight;
		
	}

	/** 原图加载进度百分比 */
	public int percent;
	/** 原图加载进度百分比 文字展示*/
	public String percentStr;

	@Override
	public String getPercentStr() {
		return percentStr;
	}

	@Override
	public void setPercentStr(String percentStr) {
		this.percentStr = percentStr;
	}

	@Override
	public void setPercent(int percent) {
		this.percent = percent;
	}

	@Override
	public int getPercent() {
		return percent;
	}

	@Override
	public boolean isScaleToTopLeft() {
		// True when either side is more than three times the other; for example, 1000 by 300 gives
		// 3.33. A zero height with a nonzero width gives infinity, so true; both zero gives NaN,
		// so false.
		if(realWidth *1f / realHeight > 3 || realHeight *1f / realWidth > 3){
			return true;
		}
		return false;
	}

	@Override
	public boolean isShowOriginalView() {
		// True only when the flag is set, isOrigin is 1, and url is not yet in the disk cache.
		if(!isShowOriginalView){
			return false;
		}
		if(isOrigin == 1){
			File file = BaseApplication.getInstance().getFileFromDiskCache(url);
			if(file != null && file.exists()){
				return false;
			}
			return true;	
		}
		return false;
	}

	@Override
	public void setIsShowOriginalView(boolean isShowOriginalView) {
		this.isShowOriginalView = isShowOriginalView;	
	}

	@Override
	public int getId() {
		return objId;
	}
}
