package com.renletra.bean;

import java.util.ArrayList;
import java.util.List;

/** One face: its id, name, frame durations (33 ms ticks) and frames. */
public class EmoBean {
	public int mId;
	public int mIndex;
	public String mDes;
	public int[] mEmoDurations;
	public List<ImageDataBean> mListAllFrames = new ArrayList<ImageDataBean>();

	public EmoBean(int id, int index) {
		mId = id;
		mIndex = index;
	}

	public ImageDataBean getHeadImageData() {
		return mListAllFrames.isEmpty() ? null : mListAllFrames.get(0);
	}
}
