/*
 * Lists image folders for a picker, each row showing the folder's newest image, its name and its
 * image count. The constructor sorts the caller's list in place and takes the image loader held by
 * BaseApplication. getView reuses row views through Holder and tags each row's cover with its
 * position, so a single click listener per view reports the current row to OnItemClickListener.
 * The row image loads first from the stored thumbnail path and, if that fails while the view still
 * shows the same folder, from the full image.
 */
package com.renletra.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.base.BaseApplication;
import com.renletra.R;
import com.renletra.activity.BaseActivity;
import com.renletra.misc.BitmapCache;
import com.renletra.misc.CCLog;
import com.renletra.obj.ImageBucket;
import com.renletra.obj.ImageItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class ImageBucketAdapter extends BaseAdapter 
{
	
	
	   private static DisplayImageOptions m_imageOption;
	   
	   ImageLoader m_loader = null;
	   
	    
   	private BaseActivity m_act;
   	List<ImageBucket> dataList;
   	BitmapCache cache;
   	Hashtable<String,String> mImageToThumTable;
   	
   	/**
   	 * Sets the bitmap only when params[0] equals the ImageView's tag, so a reused view does not
   	 * get an image meant for an earlier row.
   	 */
   	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback()
   	{
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params)
		{
			if(imageView == null || bitmap == null)
			{
				CCLog.e("callback, bmp null");
				return;
			}
			String tag = (String) params[0];
			if(tag != null && tag.equals(imageView.getTag()))
			{
				imageView.setImageBitmap(bitmap);
			}else
			{
				CCLog.e("callback, bmp not match");
			}
		}
   	};
   	
   	private OnItemClickListener m_itemClickLser = null;
   	
   	public void setOnItemClickListener(OnItemClickListener _lisr)
   	{
   		m_itemClickLser = _lisr;
   	}
   	
   	public interface OnItemClickListener
   	{
   		public void onItemClick(int _possition);
   	}
   	
   	public ImageBucketAdapter(BaseActivity act, List<ImageBucket> list) 
   	{
   		this.m_act = act;
   		dataList = list;
   		mImageToThumTable = new Hashtable<String, String>();
   		// Sorts the caller's list in place. Bucket id "-1" comes first, then the bucket named
   		// "Camera", then the rest by name, and buckets without a name or id last. For example,
   		// Camera against an ordinary bucket gives 1 - 1000, which is below zero.
   		Collections.sort(dataList,new Comparator<ImageBucket>()
   		{
   			private int getCompareNumber(String _bucketId, String _bucketName)
   			{
   				if(_bucketName == null || _bucketId == null)
				{
					// Null name or id ranks 1001, after everything else; since the name comparison
					// runs only when both ranks are 1000, it never sees a null name.
					return 1001;
				}else if(_bucketId.equals("-1"))
				{
					return 0;
				}else if(_bucketName.equals("Camera"))
				{
					return 1;
				}
   				return 1000;
   			}
			@Override
			public int compare(ImageBucket bucket1, ImageBucket bucket2)
			{
				int rank1 = getCompareNumber(bucket1.getBucketID(), bucket1.getBucketName());
				int rank2 = getCompareNumber(bucket2.getBucketID(), bucket2.getBucketName());
				if(rank1 == 1000 && rank2 == 1000)
				{
					return bucket1.getBucketName().compareTo(bucket2.getBucketName());
				}
				return rank1-rank2;
			}
		});
   		
   		cache = new BitmapCache();
   		cache.clearAllReference();
   		
   		// Runs before imageLoader is read, so the adapter takes whatever loader that field holds
   		// after this call.
   		BaseApplication.getInstance().onCreate(m_act.getApplication());
   		m_loader = BaseApplication.getInstance().imageLoader;
   	}

   	@Override
   	public int getCount() 
   	{
   		// A null list counts as zero rows.
   		if(dataList != null)
   		{
   			return dataList.size(); 
   		}else
   		{
   			return 0;
   		}
   	}
   	
   	public ImageBucket getItemByPosition(int _pos)
   	{
   		return dataList.get(_pos);
   	}

   	/**
   	 * Returns null; callers get a folder through getItemByPosition.
   	 */
   	@Override
   	public Object getItem(int position) 
   	{
   		return null;
   	}

   	@Override
   	public long getItemId(int position) 
   	{
   		return position;
   	}

   	@Override
   	public View getView(int position, View convertView, ViewGroup parent) 
   	{	
   		final Holder holder;
   		// The cover's listener is created once per row view and reads the position from the tag at
   		// click time, so a reused row reports its current position.
   		if (convertView == null) 
   		{
   			holder = new Holder();
   			convertView = View.inflate(m_act,  R.layout.sdk_photo_folder_item, null);
   			holder.iv = convertView.findViewById(R.id.imageView_folder);
   			holder.name = convertView.findViewById(R.id.textView_folder_name);
   			holder.count = convertView.findViewById(R.id.textView_folder_count);
   			holder.m_rlCover = convertView.findViewById(R.id.cover);
   			holder.m_rlCover.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Object tag = v.getTag();
					if(tag != null && tag instanceof Integer && m_itemClickLser != null)
					{
						int possion = (Integer)tag;
						m_itemClickLser.onItemClick(possion);
					}
				}
			});
   			convertView.setTag(holder);
   		}else 
   		{
   			holder = (Holder)convertView.getTag();
   		}
   		
   		// Reset on every bind because the view may be reused for another position.
   		holder.m_rlCover.setTag(position);
   
   		final ImageBucket item = dataList.get(position);
   		holder.count.setText(item.getCount() +  m_act.getResources().getString(R.string.web_sdk_zhang));
   		holder.name.setText(item.getBucketName());
   		if(item.getImageList()!=null && item.getImageList().size()>0){
   			//一个文件夹下按时间排序
			List<ImageItem> dateSort = item.getImageList();
			// Sorts the folder's own list in place, newest first by negating compareTo, on every
			// bind; index 0 is then the newest image.
			Collections.sort(dateSort,new Comparator<ImageItem>()
   			{
				@Override
				public int compare(ImageItem item1, ImageItem item2) 
				{
					return -item1.getDateAdded().compareTo(item2.getDateAdded());
				}
   			});

			//最新的图片的缩略图.用于显示于文件夹列表页，做为文件夹的图片

			String imageThumbPath = dateSort.get(0).getThumbnailPath();
			String imagePath = dateSort.get(0).getImagePath();

			// The full image path tags the view so the failure handler can tell whether the view
			// still shows this folder.
			holder.iv.setTag(imagePath);

   			if(imageThumbPath != null && imageThumbPath.length() != 0)
   			{
   				// Maps the image path to its thumbnail so the failure handler can check that the
   				// failed URI is this row's thumbnail.
   				mImageToThumTable.put(imagePath,imageThumbPath);
   				m_loader.displayImage("file://" + imageThumbPath,holder.iv,m_imageOption,new SimpleImageLoadingListener()
			   	{
			   		@Override
			   		public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
						switch (failReason.getType())
						{
							default:
								String sourcePath = (String)view.getTag();
								if(sourcePath != null && sourcePath.length() != 0)
								{
									String thumbUri = "file://" + mImageToThumTable.get(sourcePath);
									// If the view was rebound to folder B while folder A's
									// thumbnail failed, B's thumbnail URI differs from the failed
									// one and no fallback loads.
									if(thumbUri != null && thumbUri.equals(imageUri))
									{
										// Loads the full image with no listener, so a failure here
										// is not retried.
										m_loader.displayImage("file://" + sourcePath,holder.iv, m_imageOption);
									}
								}
								break;
						}
					}

					@Override
					public void onLoadingStarted(String imageUri, View view)
					{

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{

					}
				});
   			}
   			else
			{
				// With no thumbnail path the full image is loaded directly and failures are
				// ignored.
				m_loader.displayImage("file://" + imagePath,holder.iv,m_imageOption,new SimpleImageLoadingListener()
				{
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{

					}
				});
			}
   		}else{
   			// Clears the image so a reused row does not keep the previous folder's picture.
   			holder.iv.setImageBitmap(null);
   			CCLog.e("no images in bucket "+ item.getBucketName());
   		}

   		return convertView;
   	}
   	
   	/**
   	 * Caches one row's views so getView skips findViewById on reuse.
   	 */
   	class Holder 
   	{
   		private ImageView iv;
   		private TextView name;
   		private TextView count;
   		private RelativeLayout m_rlCover = null;
   	}
}
