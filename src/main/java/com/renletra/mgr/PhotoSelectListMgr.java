/*
 * Holds the picker's selection state in two phases, both keyed by image path, so one path counts
 * once. Check-box changes edit the pending list; confirmSelect copies it into the confirmed list,
 * and initSelect copies the confirmed list back, so pending edits are dropped when the picker
 * reopens. setCurrentImageList clears every item's selected flag, and recoverSelecting then
 * re-marks items whose paths are pending, so it must run after it. Each add or remove also tells a
 * bound grid adapter to refresh only its footer.
 */
package com.renletra.mgr;

import com.renletra.adapter.ImageGridAdapter;
import com.zallarix.uploaddata.upload.misc.structure.HashList;
import com.renletra.obj.ImageItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoSelectListMgr {

	/**
	 * Placeholder item with an "empty_id" id, empty paths and a zero time, built lazily by
	 * getAddItem.
	 */
	private ImageItem m_addItem = null;
	
	/** 当前需要展示的图片列表*/
	private LinkedList<ImageItem> m_currentList = null;
	/** 当前选择的（还未确认的）*/
	private HashList<String, ImageItem> m_selectingList = null;
	/** 已经确认的选择图片*/
	private HashList<String, ImageItem> m_selectedList = null;
	
	private ImageGridAdapter mGridAdapter = null;
	
	private String m_currentAlbumName = "";
	
	public PhotoSelectListMgr(){
		m_currentList = new LinkedList<ImageItem>();
		m_selectingList = new HashList<String, ImageItem>();
		m_selectedList = new HashList<String, ImageItem>();
		
		initAddItem();
	}
	
	private void initAddItem(){
		m_addItem = new ImageItem();
		m_addItem.setImageId("empty_id");
		m_addItem.setImagePath("");
		m_addItem.setDateAdded("");
		m_addItem.setThumbnailPath("");
		m_addItem.setModifiedTime(0);
	}
	
	public void setCurrentImageList(List<ImageItem> list){
		// The given list must be a LinkedList, because it is cast rather than copied; the manager
		// then shares it with its caller.
		m_currentList = (LinkedList<ImageItem>) list;
		
		for(ImageItem imgItem : m_currentList){
			imgItem.setSelected(false);
		}
	}
	
	public void confirmSelect(){
		m_selectedList = m_selectingList.copyHashList();
	}
	
	public void initSelect(){
		m_selectingList = m_selectedList.copyHashList();
	}
	
	public void recoverSelecting(){
		for(int i = 0 ; i < m_currentList.size() ; i++){
			ImageItem item = m_currentList.get(i);
			if(m_selectingList.containsKey(item.getImagePath())){
				item.setSelected(true);
			}
		}
	}
	
	public LinkedList<ImageItem> getCurrentImageList(){
		return m_currentList;
	}
	
	public int getSelectingSize(){
		return m_selectingList.size();
	}
	
	public int getSelectedSize(){
		return m_selectedList.size();
	}
	
	public HashList<String, ImageItem> getSelectingList(){
		return m_selectingList;
	}
	
	public HashList<String, ImageItem> getSelectedList(){
		return m_selectedList;
	}
	
	public void addSelectingItemByImageCheckBox(ImageItem item){
		item.setSelected(true);
		m_selectingList.putBack(item.getImagePath(), item);
		if(mGridAdapter != null){
			mGridAdapter.notifyDataSetChangedOnlyMainView();
		}
	}
	
	public void removeSelectingItemByImageCheckBox(ImageItem item){
		item.setSelected(false);
		m_selectingList.remove(item.getImagePath());
		if(mGridAdapter != null){
			mGridAdapter.notifyDataSetChangedOnlyMainView();
		}
	}
	
	/**
	 * Edits only the confirmed list, leaving the pending one as it was.
	 */
	public void removeSelectedItemByImageCheckBox(ImageItem item){
		item.setSelected(false);
		m_selectedList.remove(item.getImagePath());
		if(mGridAdapter != null){
			mGridAdapter.notifyDataSetChangedOnlyMainView();
		}
	}
	
	public List<String> getSelectedPathList(){
		List<String> pathList = new ArrayList<String>();
		for(int i = 0 ; i < m_selectedList.size() ; i++){
			pathList.add(m_selectedList.getByPosition(i).getImagePath());
		}
		
		return pathList;
	}
	
	public int indexOfCurAlbumImageItem(ImageItem item){
		if(item == null || m_currentList == null){
			return -1;
		}

		for(int i = 0 ; i < m_currentList.size(); i++){
			// Compares by identity, so an equal item from another list gives -1.
			if(m_currentList.get(i) == item){
				return i;
			}
		}
		return -1;
	}
	
	public ImageItem getAddItem(){
		if(m_addItem == null){
			initAddItem();
		}
		return m_addItem;
	}
	
	public void setCurrentAlbumName(String name){
		m_currentAlbumName = name;
	}
	
	public String getCurrentAlbumName(){
		return m_currentAlbumName;
	}
	
	public void bindAdapter(ImageGridAdapter gridAdapter){
		mGridAdapter = gridAdapter;
	}
	
	public void clearAllSelectedMapAndList(){
		m_selectingList.removeAll();
		m_selectedList.removeAll();
	}
}
