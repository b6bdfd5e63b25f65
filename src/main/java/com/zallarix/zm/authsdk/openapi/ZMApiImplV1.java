/*
 * Implements the IZMAPI bridge to a partner app whose package name depends on the channel id. It
 * checks whether that app is installed and correctly signed, and reads the SDK levels it supports.
 * It exchanges BaseReq and BaseResp objects with the app as Bundles. Outgoing calls validate,
 * serialize with toBundle, and pass a SendStruct to ZMMessageAct.send, aimed at one fixed
 * activity. Incoming intents must pass a token check and an MD5 checksum over content, SDK version
 * and package, and are then dispatched by command type. After detach the context is dropped, and
 * each method that needs it throws IllegalStateException.
 */
package com.zallarix.zm.authsdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallarix.zm.authsdk.constants.Build;
import com.zallarix.zm.authsdk.constants.ConstantsAPI;
import com.zallarix.zm.authsdk.constants.ConstantsAPIUtil;
import com.zallarix.zm.authsdk.modelbase.BaseReq;
import com.zallarix.zm.authsdk.modelbase.BaseResp;
import com.zallarix.zm.authsdk.modelmsg.SendAuth;
import com.zallarix.zm.authsdk.modelmsg.SendMessageToZM;
import com.zallarix.zm.authsdk.sender.ZMMessageAct;
import com.zallarix.zm.authsdk.util.Md5Util;
import com.zallarix.zm.authsdk.util.ZMAuthSdkLog;
import com.zallarix.zm.authsdk.util.ZMMessage;

public class ZMApiImplV1 implements IZMAPI {
    private Context mContext;

    private final String SEND_REQ_CONTENT = "zhanmeng://sendreq?gameid=";
    private final String SEND_RESP_CONTENT = "zhanmeng://sendresp?gameid=";


    /**
     * Set by the constructor and replaced by registerApp; sendReq and sendResp embed the current
     * value.
     */
    private int mGameId = -1;

    private int mChannelId = 1;

    /**
     * One-way flag; nothing resets it after detach.
     */
    private boolean detached = false;

    /**
     * Passed to ZMApiImplComm.validateAppSignatureForPackage; the constructor sets it to true.
     */
    private boolean mCheckSignature = false;

    public ZMApiImplV1(Context context, int appId, int channelId) {
        ZMAuthSdkLog.d("ZMApiImplV1 init appid:" + appId);

        mContext = context;
        mGameId = appId;
        // The normalized channel id fixes, for the life of this object, which package
        // getZmAppPackageName returns.
        mChannelId = ConstantsAPIUtil.ZMApp.processChannelId(channelId);

        mCheckSignature = true;
    }


    @Override
    public void detach() {
        ZMAuthSdkLog.d("SDK." + ZMApiImplV1.class.getSimpleName() + " , detach");
        detached = true;
        // Any later use of mContext would throw NullPointerException, which is why the
        // context-using methods check detached first.
        mContext = null;
    }

    @Override
    public boolean handleIntent(Intent data, IZMAPIEventHandler handler) {
        // The token check runs before any extras are read, so intents from other senders are
        // rejected early.
        if (!ZMApiImplComm.isIntentFromZM(data, ConstantsAPI.Token.ZM_TOKEN_VALUE_MSG)) {
            ZMAuthSdkLog.d("SDK." + ZMApiImplV1.class.getSimpleName() + " , handleIntent fail,intent not from zhanmeng msg");
            return false;
        }

        String content = data.getStringExtra("_zmmessage_content");
        int sdkVersion = data.getIntExtra("_zmmessage_sdkVersion", 0);
        String targetPkgName = data.getStringExtra("_zmmessage_appPackage");
        // The package name is an input to the checksum, so the intent is rejected without it.
        if (TextUtils.isEmpty(targetPkgName)) {
            ZMAuthSdkLog.d("SDK." + ZMApiImplV1.class.getSimpleName() + " , handleIntent fail, invalid argument targetPkgName:" + targetPkgName);
            return false;
        }

        byte[] checkSum = data.getByteArrayExtra("_zmmessage_checksum");
        // The checksum is recomputed locally from the same three values the sender used; any
        // mismatch, including a missing checksum extra, rejects the intent.
        byte[] expectedCheckSum = Md5Util.makeCheckSum(content, sdkVersion, targetPkgName);
        if (!Md5Util.checkSumConsistent(checkSum, expectedCheckSum)) {
            ZMAuthSdkLog.d("SDK." + ZMApiImplV1.class.getSimpleName() + " , handleIntent fail, checkSum failed");
            return false;
        }

        ZMAuthSdkLog.d("SDK." + ZMApiImplV1.class.getSimpleName() + " , handleIntent success");

        BaseResp resp;
        final Bundle extras = data.getExtras();
        // A missing command type reads as 0 and falls into the default branch.
        int type = data.getIntExtra("_zmapi_commend_type", 0);
        switch (type) {
            case 1:
                resp = new SendAuth.Resp(extras);
                // The handler is called synchronously before this method returns true; it is not
                // null-checked.
                handler.onResp(resp);
                return true;
            case 2:
                resp = new SendMessageToZM.Resp(extras);
                handler.onResp(resp);
                return true;
            default:
                ZMAuthSdkLog.d("SDK." + ZMApiImplV1.class.getSimpleName() + " , handleIntent , unknown cmd = " + type);
                break;
        }
        // Intents that passed every check but carry an unknown command type still return false.
        return false;
    }

    @Override
    public final boolean isZMAppInstalled() {
        if (detached) {
            throw new IllegalStateException("isZMAppInstalled fail, ZMMsgImpl has been detached");
        }

        PackageInfo info = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            // A NameNotFoundException means the app is not installed. An installed package also
            // reports false when its signature fails validation.
            info = pm.getPackageInfo(getZmAppPackageName(), PackageManager.GET_SIGNATURES);
            if (info == null) {
                return false;
            } else {
                return ZMApiImplComm.validateAppSignatureForPackage(mContext, getZmAppPackageName(), mCheckSignature);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isZMAppSupportAPI() {
        if (detached) {
            throw new IllegalStateException("isZMAppSupportAPI fail, ZMMsgImpl has been detached");
        }

        if (!isZMAppInstalled()) {
            return false;
        }
        // The partner app's supported level must be at least the local SDK level; for example,
        // partner 5 and local 6 give false.
        return getZMAppSupportAPI() >= Build.SDK_INT;
    }

    @Override
    public int getZMAppSupportAPI() {
        if (detached) {
            throw new IllegalStateException("getZMAppSupportAPI fail, ZMMsgImpl has been detached");
        }

        if (!isZMAppInstalled()) {
            ZMAuthSdkLog.e("getZMAppSupportAPI failed, not installed or signature check failed");
            return 0;
        }

        // The first source is a stored value, where 0 means absent. The fallback is the partner
        // app's manifest meta-data. Every failure path ends in 0.
        ZMSharedPreferences preferences = new ZMSharedPreferences(mContext);
        int contentProviderSupportApi = preferences.getInt("_build_info_support_sdk_int_", 0);
        if (contentProviderSupportApi == 0) {
            try {
                PackageManager pm = mContext.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(getZmAppPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null) {
                    if (appInfo.metaData != null) {
                        return appInfo.metaData.getInt("com.zallarix.implayer.BuildInfo.OPEN_SUPPORT_SDK_VERSION", 0);
                    } else {
                        ZMAuthSdkLog.e("getZMAppSupportAPI get from metaData failed,no application.metaData");
                    }
                } else {
                    ZMAuthSdkLog.e("getZMAppSupportAPI get from metaData failed,no application");
                }
            } catch (PackageManager.NameNotFoundException e) {
                ZMAuthSdkLog.e("getZMAppSupportAPI get from metaData failed:" + e.getMessage());
            }
        } else {
            ZMAuthSdkLog.e("getZMAppSupportAPI get from contentProvider success:" + contentProviderSupportApi);
            return contentProviderSupportApi;
        }

        return 0;
    }

    @Override
    public int getZMAppSDKAPI() {
        if (detached) {
            throw new IllegalStateException("getZMAppSupportAPI fail, ZMMsgImpl has been detached");
        }

        if (!isZMAppInstalled()) {
            ZMAuthSdkLog.e("getZMAppSupportAPI failed, not installed or signature check failed");
            return 0;
        }

        ZMSharedPreferences preferences = new ZMSharedPreferences(mContext);
        // Same two-step lookup as getZMAppSupportAPI, but it reads the SDK level keys instead of
        // the supported-level keys.
        int contentProviderSdkApi = preferences.getInt("_build_info_sdk_int_", 0);
        if (contentProviderSdkApi == 0) {
            try {
                PackageManager pm = mContext.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(getZmAppPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null) {
                    if (appInfo.metaData != null) {
                        return appInfo.metaData.getInt("com.zallarix.implayer.BuildInfo.OPEN_SDK_VERSION", 0);
                    } else {
                        ZMAuthSdkLog.e("getZMAppSupportAPI get from metaData failed,no application.metaData");
                    }
                } else {
                    ZMAuthSdkLog.e("getZMAppSupportAPI get from metaData failed,no application");
                }
            } catch (PackageManager.NameNotFoundException e) {
                ZMAuthSdkLog.e("getZMAppSupportAPI get from metaData failed:" + e.getMessage());
            }
        } else {
            ZMAuthSdkLog.e("getZMAppSupportAPI get from contentProvider success:" + contentProviderSdkApi);
            return contentProviderSdkApi;
        }

        return 0;
    }

    @Override
    public boolean openZMApp() {
        return false;
    }

    @Override
    public boolean registerApp(int appId) {
        if (detached) {
            throw new IllegalStateException("registerApp fail,ZMMsgImpl has been detached");
        }

        // The signature check comes before the appId check, so a negative appId with a failed
        // signature returns false instead of throwing.
        if (!ZMApiImplComm.validateAppSignatureForPackage(mContext, getZmAppPackageName(), mCheckSignature)) {
            ZMAuthSdkLog.e("ZMApiImplV1 register app failed for wechat app signature check failed");
            return false;
        }

        if (appId < 0) {
            throw new IllegalStateException("registerApp fail,appId is illegal.");
        }
        // The new id is stored before the message is sent, so later requests use it even if
        // sending fails.
        mGameId = appId;

        ZMAuthSdkLog.e("SDK." + ZMApiImplV1.class.getSimpleName() + " , registerApp , register app appId:" + mGameId);
        ZMAuthSdkLog.e("SDK." + ZMApiImplV1.class.getSimpleName() + " , registerApp , register app pkgName:" + mContext.getPackageName());

        // Asks the partner package to register this app by sending a register action with the
        // appid in the content; the result is sendZMMessage's boolean.
        ZMMessage.ZMMessageStruct param = new ZMMessage.ZMMessageStruct();
        param.packageName = getZmAppPackageName();
        param.intentAction = "com.zallarix.implayer.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER";
        param.content = "zhanmeng://registerapp?appid=" + mGameId;
        return ZMMessage.sendZMMessage(mContext, param);

    }

    @Override
    public void unregisterApp() {
        if (detached) {
            throw new IllegalStateException("unregisterApp fail,ZMMsgImpl has been detached");
        }
        ZMAuthSdkLog.e("SDK." + ZMApiImplV1.class.getSimpleName() + " , unregisterApp , unregister app appId:" + mGameId);
        // Only logs; nothing is sent, and mGameId keeps its value.
        if (mGameId < 0) {
            ZMAuthSdkLog.e("SDK." + ZMApiImplV1.class.getSimpleName() + " , unregisterApp , unregister app appId is empty");
        }
        ZMAuthSdkLog.e("SDK." + ZMApiImplV1.class.getSimpleName() + " ," + "unregisterApp , unregister app pkgName:" + mContext.getPackageName());
    }

    @Override
    public boolean sendReq(BaseReq baseReq) {
        if (detached) {
            throw new IllegalStateException("sendReq fail,ZMMsgImpl has been detached");
        }

        // Validation comes before serialization, so an invalid request never reaches toBundle; a
        // null request throws NullPointerException here.
        if (!baseReq.checkArgs()) {
            ZMAuthSdkLog.e("SDK." + ZMApiImplV1.class.getSimpleName() + " , sendReq , checkArgs fail");
            return false;
        }

        ZMAuthSdkLog.d("SDK." + ZMApiImplV1.class.getSimpleName() + " , sendReq , req type = " + baseReq.getType());
        Bundle bundle = new Bundle();
        // The request writes its type-specific keys into a fresh bundle that travels as the
        // message payload.
        baseReq.toBundle(bundle);

        ZMMessageAct.SendStruct struct = new ZMMessageAct.SendStruct();
        struct.bundle = bundle;
        struct.content = SEND_REQ_CONTENT + mGameId;
        struct.targetPkgName = getZmAppPackageName();
        // Requests and replies go to the same fixed activity inside the partner package.
        struct.targetClassName = "com.norraVik.auth.activity.AuthReceiveActivity";

        return ZMMessageAct.send(mContext, struct);
    }

    @Override
    public boolean sendResp(BaseResp baseResp) {
        if (detached) {
            throw new IllegalStateException("sendResp fail,ZMMsgImpl has been detached");
        }

        if (!baseResp.checkArgs()) {
            ZMAuthSdkLog.e("SDK." + ZMApiImplV1.class.getSimpleName() + " , sendResp , checkArgs fail");
            return false;
        }

        ZMAuthSdkLog.d("SDK." + ZMApiImplV1.class.getSimpleName() + " , sendResp , resp type = " + baseResp.getType());
        Bundle bundle = new Bundle();
        // Same flow as sendReq, but the content uses SEND_RESP_CONTENT.
        baseResp.toBundle(bundle);

        ZMMessageAct.SendStruct struct = new ZMMessageAct.SendStruct();
        struct.bundle = bundle;
        struct.content = SEND_RESP_CONTENT + mGameId;
        struct.targetPkgName = getZmAppPackageName();
        struct.targetClassName = "com.norraVik.auth.activity.AuthReceiveActivity";

        return ZMMessageAct.send(mContext, struct);
    }

    public String getZmAppPackageName() {
        // Derived from the channel id fixed at construction, so the result never changes for this
        // object.
        return ConstantsAPIUtil.ZMApp.getZmAppPackageName(mChannelId);
    }
}
