package com.renletra.mgr;

import android.content.Context;

/** The copy managers of one message box. */
public class MsgCopyMgr {
	private FaceCopyMgr m_faceMgr;

	public MsgCopyMgr(Context context) {
		m_faceMgr = new FaceCopyMgr(context);
	}

	public FaceCopyMgr getFaceMgr() {
		return m_faceMgr;
	}
}
