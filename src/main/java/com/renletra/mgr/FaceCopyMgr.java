package com.renletra.mgr;

import android.content.Context;
import android.text.SpannableString;

import com.renletra.spandata.BaseSpanData;
import com.renletra.spandata.FaceSpanData;

/** Faces in typed text: the display string "[name]" of each face id, and its image span. */
public class FaceCopyMgr extends BaseCopyMgr<FaceCopyMgr.FaceDataHolder> {

	public static final String FACE_PATTERN = "\\[[^\\[\\]]+\\]";

	public static class FaceDataHolder extends BaseCopyMgr.DataHolder {
		private String m_faceId;

		FaceDataHolder(String faceId) {
			m_faceId = faceId;
		}

		public String getFaceId() {
			return m_faceId;
		}

		@Override
		protected String[] getRawData() {
			return new String[]{m_faceId};
		}

		@Override
		protected void setRawData(String[] datas) {
			m_faceId = datas[0];
		}
	}

	public FaceCopyMgr(Context context) {
		super(context, FACE_PATTERN, BaseSpanData.TYPE_FACE);
	}

	/** Registers the face and returns its display string. */
	public String createFaceDataHolder(String faceId, String display) {
		return createDataHolder("", faceId, display);
	}

	/** The display string with the face's image span over it; null for an unknown string or face. */
	public SpannableString getSpanStringByDisplayString(String display) {
		FaceDataHolder holder = getDataHolderByDisplayString(display);
		if (holder == null) {
			return null;
		}
		FaceSpanData spanData = new FaceSpanData(true);
		spanData.setFaceFn(holder.getFaceId());
		spanData.setOriString(display);
		spanData.setPos(0, display.length());
		if (spanData.getSpan(m_context) == null) {
			return null;
		}
		SpannableString spannable = new SpannableString(display);
		spanData.setSpan(m_context, spannable);
		return spannable;
	}

	@Override
	protected FaceDataHolder createDataHolderByData(Object... args) {
		return new FaceDataHolder((String) args[0]);
	}

	@Override
	protected String createDataHolderDisplayString(Object... args) {
		return (String) args[1];
	}

	@Override
	protected String createDataHolderKey(Object... args) {
		return (String) args[0];
	}

	@Override
	protected void parseDataHolderForInfo(FaceDataHolder dataHolder, TextParseInfo info) {
		info.m_faceCount++;
	}
}
