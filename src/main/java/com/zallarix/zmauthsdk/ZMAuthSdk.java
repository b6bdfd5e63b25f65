package com.zallarix.zmauthsdk;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.zallarix.zm.authsdk.modelbase.BaseResp;
import com.zallarix.zm.authsdk.modelmsg.SendAuth;
import com.zallarix.zm.authsdk.openapi.IZMAPI;
import com.zallarix.zm.authsdk.openapi.ZMAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity's entry to the ZM login. Unity calls Init(gameId, channelId) and then Login(gameInfo);
 * the ZM app answers through ZMEntryActivity, which hands the result to LoginZMResult, and Unity's
 * object UnityObject gets "OnLoginResult" with {"code":errCode,"account","password","accountId"}
 * (code 0 = signed in; the account fields are empty otherwise).
 */
public class ZMAuthSdk {
    private static final String TAG = "zmauthsdk";

    /** The Unity object that receives the login result. */
    public static String UnityObject = "ZMAuthSdkListener";

    /** The ZM channel: 1 com.zallarix.implayer, 2 com.zallarix.implayer.tw. */
    public static int ChanelId = 1;

    private static int mGameId = -1;

    public static int GetGameId() {
        return mGameId;
    }

    public static void Init(int gameId, int channelId) {
        mGameId = gameId;
        ChanelId = channelId;
    }

    /**
     * Sends the ZM app a login request. False when the ZM app is not installed (or not signed with
     * ConstantsAPIUtil.ZMApp.zmAppSignature) or the request could not be sent; the result then
     * never arrives.
     */
    public static boolean Login(String gameInfo) {
        IZMAPI api = ZMAPIFactory.createZMAPI(UnityPlayer.currentActivity, mGameId, ChanelId);
        if (!api.isZMAppInstalled()) {
            Log.e(TAG, "Login: ZM app not installed");
            return false;
        }
        return api.sendReq(new SendAuth.Req(gameInfo));
    }

    public static void LoginZMResult(BaseResp resp) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", resp.errCode);
            if (resp instanceof SendAuth.Resp) {
                SendAuth.Resp auth = (SendAuth.Resp) resp;
                json.put("account", auth.deviceAccount);
                json.put("password", auth.devicePassword);
                json.put("accountId", auth.deviceAccountId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "LoginZMResult: " + e.getMessage());
        }
        UnityPlayer.UnitySendMessage(UnityObject, "OnLoginResult", json.toString());
    }
}
