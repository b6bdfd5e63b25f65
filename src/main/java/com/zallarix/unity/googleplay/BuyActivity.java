/*
 * Runs the Google Play purchase flow in a short-lived activity, so the billing result comes to its
 * own onActivityResult instead of the Unity activity's. Iap.Buy stores a BuyCallback in the static
 * mBuyCallback and starts this activity; onCreate passes the new activity back to start the
 * purchase, onActivityResult forwards the result and finishes, and onDestroy reports whether a
 * result came. The static fields keep only the latest caller, so a second start replaces the first
 * callback.
 */
package com.zallarix.unity.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zallarix.googleplay.BuyListener;

public class BuyActivity extends Activity {
	/**
	 * Set in onActivityResult and read in onDestroy.
	 */
	boolean IsFinish = false;

	public static Iap.BuyCallback mBuyCallback = null; // 注册的方法回调

	public static BuyListener mListenerHander = null;

	public static void New(String sku, String order, Activity activity, BuyListener listener){
		Intent intent = new Intent(activity, BuyActivity.class);

		intent.putExtra("sku",  sku);
		intent.putExtra("order", order);
		mListenerHander = listener;

		activity.startActivity(intent);
	}

	/**
	 * Used by Iap.Buy; the callback must be set before startActivity, since onCreate calls it.
	 */
	public static void New(final Activity activity, Iap.BuyCallback buyCallback) {
		Intent intent = new Intent(activity, BuyActivity.class);
		mBuyCallback = buyCallback;

		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the purchase on this activity, so the billing result comes back to it.
		mBuyCallback.OnCreateBuyActivityFinish(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBuyCallback != null) {
			//如果执行过 onActivityResult方法，则IsFinish = true
			//如果没有执行过 onActivityResult方法，IsFinish = false
			int code = IsFinish ? 0 : 1;
			// Iap sends this code to Unity as OnCloseBuyActivityFinish: 0 after a result arrived,
			// 1 when closed without one.
			mBuyCallback.OnCloseBuyActivityFinish(code);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mBuyCallback.OnBuyActivityResult(requestCode, resultCode, data);
		// Set before finish() so that onDestroy sees the result arrived.
		IsFinish = true;
		finish();//退出activity
	}
}
