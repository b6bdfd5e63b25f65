package com.renletra.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.renletra.core.MainApp;

/**
 * Base of the web and photo screens: tracked in ActivityMgr while it lives, the back key goes to
 * onBackKeyDown. A screen started for a result answers its caller (the board) and is not tracked:
 * removing the last tracked screen closes the web view.
 */
public class BaseActivity extends Activity {

	private boolean m_isTracked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_isTracked = getCallingActivity() == null;
		if (m_isTracked) {
			MainApp.getInstance(this).getActMgr().addActivity(this);
		}
	}

	@Override
	protected void onDestroy() {
		if (m_isTracked) {
			MainApp.getInstance(this).getActMgr().removeActivity(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onBackKeyDown();
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The back key; subclasses leave (or not) themselves. Returns true: the key is used. */
	protected boolean onBackKeyDown() {
		return true;
	}

	public void onBackActivity() {
		finish();
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public String getResourceString(int resId) {
		return getResources().getString(resId);
	}
}
