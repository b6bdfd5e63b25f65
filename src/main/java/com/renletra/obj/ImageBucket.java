/*
 * Holds one album's id, name and image list. getImageList returns the live LinkedList itself, so
 * getCount counts whatever callers have added to it.
 */
package com.renletra.obj;

import java.util.LinkedList;

/** One album: the images of a MediaStore bucket. */
public class ImageBucket {
	private String m_bucketId;
	private String m_bucketName;
	private LinkedList<ImageItem> m_imageList = new LinkedList<ImageItem>();

	public ImageBucket(String bucketId, String bucketName) {
		m_bucketId = bucketId;
		m_bucketName = bucketName;
	}

	public String getBucketID() { return m_bucketId; }
	public String getBucketName() { return m_bucketName; }
	public int getCount() { return m_imageList.size(); }
	public LinkedList<ImageItem> getImageList() { return m_imageList; }
}
