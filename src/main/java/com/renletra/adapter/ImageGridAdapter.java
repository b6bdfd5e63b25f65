/*
 * Backs a photo-picking grid: each cell shows one ImageItem from the list given at construction,
 * with a check box and a tappable cover. Ticking a box adds the item to, or removes it from, the
 * pending selection held by the shared PhotoSelectListMgr, up to mMaxNum items. Tapping the cover
 * reports the item and its index in the manager's current list. Images load through the
 * application's image loader, thumbnail first, falling back to the full file when the thumbnail
 * fails. Every view returned by getView is recorded so check states can be re-synced without
 * reloading images.
 */
package com.renletra.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.zallarix.lib.base.BaseApplication;
import com.renletra.R;
import com.renletra.activity.BaseActivity;
import com.renletra.core.MainApp;
import com.renletra.mgr.PhotoSelectListMgr;
import com.renletra.misc.BitmapCache;
import com.renletra.misc.CCLog;
import com.renletra.misc.SetList;
import com.renletra.obj.ImageItem;
import com.renletra.widget.checkbox.BaseImageCheckBox;
import com.renletra.widget.checkbox.OnImageCheckBoxCheckedChangeListener;
import com.renletra.widget.checkbox.PhotoSelectImageCheckBox;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Hashtable;
import java.util.LinkedList;

public class ImageGridAdapter extends BaseAdapter{

	
	/**
	 * Invoked by all three notify methods, and the only thing notifyDataSetChangedOnlyMainView
	 * does.
	 */
	public interface OnRefreshFootBar{
		public void onRefresh();
	}

	/**
	 * The position passed is the item's index in the manager's current album list, found by
	 * identity, not the adapter position.
	 */
	public interface OnGridItemClickListener{
		public void onGridItemClick(ImageItem item, int position);
	}
	
	
	ImageLoader m_loader = null;
	/**
	 * Collects each view that getView returns, so notifyDataSetChangedWithoutImageRefresh can walk
	 * them and refresh check boxes in place.
	 */
	private SetList<View> m_viewSet = null;
	private LinkedList<ImageItem> mList;
	
	private PhotoSelectListMgr photoSelectListMgr = null;

	private static DisplayImageOptions m_imageOption;

	private static ImageLoaderConfiguration m_imageConfig;

	private Activity m_act;
	/**
	 * Upper bound on the pending selection size; defaults to 9 and can be changed with
	 * setMaxImgNum.
	 */
	private int mMaxNum = 9;
	private OnGridItemClickListener m_gridLser = null;
	private OnRefreshFootBar mOnRefreshFootBar;
	
	/**
	 * Image path to the thumbnail path last requested for it, so a failed thumbnail load can be
	 * matched to the cell that still shows that image.
	 */
	private Hashtable<String,String> mImageToThumTable;
	
	public ImageGridAdapter(BaseActivity act , LinkedList<ImageItem> list){
		mList = list;
		m_viewSet = new SetList<View>();
		mImageToThumTable = new Hashtable<String,String>();
		
		m_act = act;

		photoSelectListMgr = MainApp.getInstance().getPhotoSelectListMgr();
		
		// The shared application helper is initialized with the host application before its image
		// loader is read on the next line.
		BaseApplication.getInstance().onCreate(m_act.getApplication());
		m_loader = BaseApplication.getInstance().imageLoader;
	}


	public void setOnGridItemClickListener(OnGridItemClickListener l){
		m_gridLser = l;
	}
	
	public void setOnRefreshFootBar(OnRefreshFootBar l){
		mOnRefreshFootBar = l;
	}
	
	public void setMaxImgNum(int maxNum){
		mMaxNum = maxNum;
	}


	@Override
	public int getCount() {
		if(mList == null)
			return 0;
		
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback(){
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if(imageView == null || bitmap == null){
				CCLog.e("callback, bmp null");
				return;
			}
			
			// The URL in params[0] must still equal the view's tag; a recycled cell rebound to
			// another image carries a different tag, and its late bitmap is dropped.
			String url = (String) params[0];
			if(url == null || !url.equals(imageView.getTag())){
				CCLog.e("callback, bmp not match");
				return;
			}
			
			imageView.setImageBitmap(bitmap);
		}
	};

	
	/**
	 * Per-cell view holder kept in the inflated view's tag; it binds one ImageItem, and its
	 * listeners read the bound item back from the check box and cover tags.
	 */
	private class Holder{
		private ImageView iv = null;
		private ImageView cover = null;
		private PhotoSelectImageCheckBox box = null;
		
		
		private ImageItem m_data = null;
		public Holder(View v){
			iv = v.
					findViewById(R.id.imageView_photo);
			cover = v.
					findViewById(R.id.cover);
			box = v.
					findViewById(R.id.checkbox_select_item);
			box.setVisibility(View.VISIBLE);
			
			box.setOnCheckChangeListener(new OnImageCheckBoxCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(BaseImageCheckBox box, boolean isChecked) {
					ImageItem item = (ImageItem)box.getTag();
					if(isChecked){
						// With the default cap of 9, once 9 items are pending, a tenth tick is
						// reverted and a toast shows the limit.
						if(photoSelectListMgr.getSelectingSize() >= mMaxNum){
							Holder.this.box.setChecked(false);
							Toast.makeText(m_act, 
									m_act.getString(R.string.web_sdk_mention_max_upload_size)+ mMaxNum + m_act.getString(R.string.web_sdk_photo_per), 
									Toast.LENGTH_SHORT).show();
							return;
						}
						photoSelectListMgr.addSelectingItemByImageCheckBox(item);
					}else{
						photoSelectListMgr.removeSelectingItemByImageCheckBox(item);
					}
				}
			});
			
			cover.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageItem item = (ImageItem)cover.getTag();
					
					// A cover whose item is not in the manager's current list gives -1 and the
					// click is ignored.
					int index = photoSelectListMgr.indexOfCurAlbumImageItem(item);
					if(index == -1){
						return;
					}
					if(m_gridLser != null){
						m_gridLser.onGridItemClick(item , index);
					}
					
				}
			});
		}
		
		public void setData(ImageItem data){
			m_data = data;
			box.setTag(m_data);
			cover.setTag(m_data);
			// Both the thumbnail fallback and the bitmap callback compare against this tag to tell
			// whether the cell still shows this image.
			iv.setTag(data.getImagePath());
			
			if(data.isSelected()){
				box.setChecked(true);
			}else{
				box.setChecked(false);
			}
			
			setImage(data);
		}
		
		/**
		 * Re-applies the bound item's selected flag to the check box; the image is reloaded only
		 * when asked.
		 */
		public void refreshData(boolean refreshImage){
			if(m_data != null){
				if(m_data.isSelected()){
					box.setChecked(true);
				}else{
					box.setChecked(false);
				}
				if(refreshImage){
					setImage(m_data);
				}
			}
		}
		
		public void setImage(ImageItem data){
			final String url = data.getImagePath();
			String thumPath = data.getThumbnailPath();
			
			
			CCLog.i("test", "ImageGridAdapter, loadImage, image=" + url + ", thum=" + thumPath);
			
			// A non-empty thumbnail path is loaded first as a file URI, and the pairing is
			// recorded for the failure handler below.
			if(thumPath != null && thumPath.length() != 0){
				mImageToThumTable.put(url, thumPath);
				
				thumPath = "file://" + thumPath;
				m_loader.displayImage(thumPath, iv, m_imageOption,new SimpleImageLoadingListener(){
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						CCLog.i("test", "ImageLoader, onLoadStarted, url=" + imageUri);
					}
		 			 
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						String message = null;
						switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
						}
						CCLog.i("test", "ImageLoader, onLoadFailed, url=" + imageUri + ", failReason=" + message);
						
						// Thumbnail failed: fall back to the original image
						String key = (String) view.getTag();
						if(key == null || key.length() == 0){
							return;
						}
						
						String thum = mImageToThumTable.get(key);
						thum = "file://" + thum;
						// Only retries when the failing URI is the thumbnail recorded for the path
						// in the view's current tag; a late failure from an earlier binding of a
						// recycled view is ignored. The retry loads the original file.
						if(thum == null || !thum.equals(imageUri)){
							return;
						}
						
						key = "file://" + key;
						m_loader.displayImage(key, iv, m_imageOption);
					}
					
					@Override
					 public void onLoadingComplete(String imageUri, View view, Bitmap image) {
						CCLog.i("test", "ImageLoader, onLoadComplete, url=" + imageUri);
					 } 
				 });
			}else{
				// Without a thumbnail the original file is loaded directly, and a failure is only
				// logged.
				m_loader.displayImage("file://" + url, iv, m_imageOption,new SimpleImageLoadingListener(){
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						CCLog.i("test", "ImageLoader, onLoadStarted, url=" + imageUri);
					}
		 			 
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						CCLog.i("test", "ImageLoader, onLoadFailed, url=" + imageUri + ", failReason=" + failReason.getType());
					}

				});
			}

		}
	}
		

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		View view = null;
		// A new view is inflated only when none is offered for reuse; a recycled view already
		// carries its Holder in its tag.
		if(convertView == null){
			view = View.inflate(m_act, R.layout.sdk_photo_item, null);
			holder = new Holder(view);
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (Holder) view.getTag();
		}
		ImageItem data = mList.get(position);
		holder.setData(data);
		
		m_viewSet.putBack(view);
		
		return view;
	}	
	
	
	@Override
	public void notifyDataSetChanged() {
		if(mOnRefreshFootBar != null){
			mOnRefreshFootBar.onRefresh();
		}
		super.notifyDataSetChanged();
	}
	
	public void notifyDataSetChangedWithoutImageRefresh(){
		if(mOnRefreshFootBar != null){
			mOnRefreshFootBar.onRefresh();
		}
		// Walks every recorded view and re-syncs only its check box from the item's selected flag,
		// skipping image loads.
		for(int i = 0 ; i < m_viewSet.getSize() ; i++){
			View v = m_viewSet.getByPosition(i);
			Holder holder = (Holder) v.getTag();
			if(holder != null){
				holder.refreshData(false);
			}
		}
	}
	
	public void notifyDataSetChangedOnlyMainView(){
		if(mOnRefreshFootBar != null){
			mOnRefreshFootBar.onRefresh();
		}
	}
}
