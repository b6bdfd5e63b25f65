/*
 * Declares what the game can ask of the ZM app: checking installation and API levels, registering
 * an app id, opening the app, sending requests and responses, and handing incoming Intents to an
 * IZMAPIEventHandler.
 */
package com.zallarix.zm.authsdk.openapi;

import android.content.Intent;

import com.zallarix.zm.authsdk.modelbase.BaseReq;
import com.zallarix.zm.authsdk.modelbase.BaseResp;

/** The game's side of the ZM app API; ZMAPIFactory makes one. */
public interface IZMAPI {
    void detach();

    boolean handleIntent(Intent data, IZMAPIEventHandler handler);

    boolean isZMAppInstalled();

    boolean isZMAppSupportAPI();

    int getZMAppSupportAPI();

    int getZMAppSDKAPI();

    boolean openZMApp();

    boolean registerApp(int appId);

    void unregisterApp();

    boolean sendReq(BaseReq req);

    boolean sendResp(BaseResp resp);
}
