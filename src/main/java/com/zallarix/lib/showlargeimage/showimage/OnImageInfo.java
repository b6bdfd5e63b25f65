package com.zallarix.lib.showlargeimage.showimage;

/** One image of the large-image browser (see ImageInfo). */
public interface OnImageInfo {
	/** Key of the image's bitmap in the memory cache (and of a GIF's movie). */
	String getCacheUrlKey();

	/** True for a PhotoView page, false for a subsampling page. */
	boolean isUseNormalImageView();

	String getThumUrl();

	/** The URL or path shown first. */
	String getCompressImageUrl();

	/** The URL or path of the full image, loaded from the "original" overlay. */
	String getOriginalImageUrl();

	long getDateModified();

	int getWidth();

	int getHeight();

	/** Size read from the loaded file; 0 while unknown. */
	int getRealWidth();

	int getRealHeight();

	long getFileSize();

	void setRealWidth(int realWidth);

	void setRealHeight(int realHeight);

	/** Load progress of the original, as text ("25%") and number. */
	String getPercentStr();

	void setPercentStr(String percentStr);

	void setPercent(int percent);

	int getPercent();

	boolean isScaleToTopLeft();

	/** Whether the page shows the overlay that loads the original. */
	boolean isShowOriginalView();

	void setIsShowOriginalView(boolean isShowOriginalView);

	int getId();
}
