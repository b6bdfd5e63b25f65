/*
 * Entry activity for the ZM auth SDK. It builds an IZMAPI from the game id and channel and lets it
 * dispatch the incoming intent back to this activity as the handler. The activity finishes
 * whenever the intent is not handled. onResp forwards type 1 responses to ZMAuthSdk.LoginZMResult
 * and then closes for every response.
 */
package com.zallarix.zmauthsdk.zmapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zallarix.zm.authsdk.modelbase.BaseReq;
import com.zallarix.zm.authsdk.modelbase.BaseResp;
import com.zallarix.zm.authsdk.openapi.IZMAPI;
import com.zallarix.zm.authsdk.openapi.IZMAPIEventHandler;
import com.zallarix.zm.authsdk.openapi.ZMAPIFactory;
import com.zallarix.zmauthsdk.ZMAuthSdk;

public class ZMEntryActivity extends Activity implements IZMAPIEventHandler {

	private IZMAPI api;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("zmauthsdk", "~~~~~~~~~~~~~on create");
		super.onCreate(savedInstanceState);
		api = ZMAPIFactory.createZMAPI(this, ZMAuthSdk.GetGameId(), ZMAuthSdk.ChanelId);
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("zmauthsdk", "~~~~~~~~~~~~~on newintent");
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent return the new one, which is what
		// handleIntent reads.
		setIntent(intent);
		
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}
	
	@Override
	public void onResp(BaseResp resp) {
		Log.d("zmauthsdk", "~~~~~~~~~~~~~on resp" + resp.getType());
		// Only type 1 responses reach the login handler; others just close the activity.
		if (resp.getType() == 1){
			ZMAuthSdk.LoginZMResult(resp);
		}
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}


}
