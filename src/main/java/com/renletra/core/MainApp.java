package com.renletra.core;

import android.content.Context;

import com.renletra.mgr.ActivityMgr;
import com.renletra.mgr.FileMgr;
import com.renletra.mgr.PhotoSelectListMgr;
import com.renletra.misc.OnWebViewCloseCallBack;

import java.util.List;

/**
 * Process-wide state of the web and photo screens: one instance, usable before any Context is
 * given.
 */
public class MainApp {

	/** Receives the confirmed photo paths when the photo screens were opened from main. */
	public interface OnWebBitmapCallBack {
		void callBack(List<String> pathList);
	}

	private static MainApp s_instance = null;
	private static OnWebViewCloseCallBack s_webCloseCallBack = null;
	private static OnWebBitmapCallBack s_webBitmapCallBack = null;

	private Context m_context = null;
	private ActivityMgr m_actMgr = new ActivityMgr();
	private PhotoSelectListMgr m_photoSelectListMgr = new PhotoSelectListMgr();
	private FileMgr m_fileMgr = null;

	/** True once the board view runs: the photo menu then picks through activity results. */
	public boolean mIsNewLogic = false;

	public static synchronized MainApp getInstance() {
		if (s_instance == null) {
			s_instance = new MainApp();
		}
		return s_instance;
	}

	public static MainApp getInstance(Context context) {
		MainApp app = getInstance();
		if (app.m_context == null && context != null) {
			app.m_context = context.getApplicationContext();
		}
		return app;
	}

	public ActivityMgr getActMgr() {
		return m_actMgr;
	}

	public PhotoSelectListMgr getPhotoSelectListMgr() {
		return m_photoSelectListMgr;
	}

	public FileMgr getFileMgr(Context context) {
		if (m_fileMgr == null) {
			m_fileMgr = new FileMgr(context);
		}
		return m_fileMgr;
	}

	public static OnWebViewCloseCallBack getWebCloseCallBack() {
		return s_webCloseCallBack;
	}

	public static void setWebCloseCallBack(OnWebViewCloseCallBack callBack) {
		s_webCloseCallBack = callBack;
	}

	public static OnWebBitmapCallBack getWebBitmapCallBack() {
		return s_webBitmapCallBack;
	}

	/** Ends a board session: the next one starts with a fresh selection and tracking. */
	public void clear() {
		m_actMgr = new ActivityMgr();
		m_photoSelectListMgr = new PhotoSelectListMgr();
		m_fileMgr = null;
		mIsNewLogic = false;
	}
}
