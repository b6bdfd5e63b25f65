package com.renletra.misc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renletra.obj.ImageBucket;
import com.renletra.obj.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/** The phone's images grouped into albums (MediaStore buckets), with their thumbnails. */
public class AlbumHelper {

	private static AlbumHelper s_instance;

	private ContentResolver m_resolver;
	private LinkedHashMap<String, ImageBucket> m_buckets = new LinkedHashMap<String, ImageBucket>();
	private boolean m_hasBuilt = false;

	public static synchronized AlbumHelper getHelper() {
		if (s_instance == null) {
			s_instance = new AlbumHelper();
		}
		return s_instance;
	}

	public void init(Context context) {
		m_resolver = context.getContentResolver();
	}

	/** A new, mutable list of the albums; refresh reads MediaStore again. */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || !m_hasBuilt) {
			buildImagesBucketList();
		}
		return new ArrayList<ImageBucket>(m_buckets.values());
	}

	private HashMap<String, String> getThumbnails() {
		HashMap<String, String> thumbs = new HashMap<String, String>();
		Cursor cur = m_resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA},
				null, null, null);
		if (cur == null) {
			return thumbs;
		}
		while (cur.moveToNext()) {
			thumbs.put(cur.getString(0), cur.getString(1));
		}
		cur.close();
		return thumbs;
	}

	private void buildImagesBucketList() {
		m_buckets.clear();
		HashMap<String, String> thumbs = getThumbnails();
		Cursor cur = m_resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED},
				null, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				String id = cur.getString(0);
				String bucketId = cur.getString(1);
				ImageBucket bucket = m_buckets.get(bucketId);
				if (bucket == null) {
					bucket = new ImageBucket(bucketId, cur.getString(2));
					m_buckets.put(bucketId, bucket);
				}
				ImageItem item = new ImageItem();
				item.setImageId(id);
				item.setImagePath(cur.getString(3));
				item.setThumbnailPath(thumbs.get(id));
				item.setDateAdded(cur.getString(4));
				item.setModifiedTime(cur.getLong(5));
				bucket.getImageList().add(item);
			}
			cur.close();
		}
		m_hasBuilt = true;
	}

	/** A MediaStore content URI as the file URI of its data; other URIs are returned unchanged. */
	public static Uri fromMediaUriToFileUri(Context context, Uri uri) {
		if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return uri;
		}
		Cursor cur = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cur == null) {
			return uri;
		}
		try {
			if (cur.moveToFirst() && cur.getString(0) != null) {
				return Uri.fromFile(new File(cur.getString(0)));
			}
			return uri;
		} finally {
			cur.close();
		}
	}
}
