/*
 * A mutable record of one image: ids, file and thumbnail paths, date text, modified time and a
 * selection flag. Each field stays null, zero or false until its setter is called.
 */
package com.renletra.obj;

/** One image of the phone's albums. */
public class ImageItem {
	private String m_imageId;
	private String m_imagePath;
	private String m_thumbnailPath;
	private String m_dateAdded;
	private long m_modifiedTime;
	/**
	 * New items start unselected; only setSelected changes this.
	 */
	private boolean m_isSelected = false;

	public String getImageId() { return m_imageId; }
	public void setImageId(String imageId) { m_imageId = imageId; }
	public String getImagePath() { return m_imagePath; }
	public void setImagePath(String imagePath) { m_imagePath = imagePath; }
	public String getThumbnailPath() { return m_thumbnailPath; }
	public void setThumbnailPath(String thumbnailPath) { m_thumbnailPath = thumbnailPath; }
	public String getDateAdded() { return m_dateAdded; }
	public void setDateAdded(String dateAdded) { m_dateAdded = dateAdded; }
	public long getModifiedTime() { return m_modifiedTime; }
	public void setModifiedTime(long modifiedTime) { m_modifiedTime = modifiedTime; }
	public boolean isSelected() { return m_isSelected; }
	public void setSelected(boolean selected) { m_isSelected = selected; }
}
