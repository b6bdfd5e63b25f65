/*
 * Builds an explicit intent for the named activity, copies any caller bundle into it, then adds
 * the "_zmmessage_" extras and the token, and starts the activity from the given context. The
 * checksum comes from Md5Util.makeCheckSum over the same content, Build.SDK_INT and this app's
 * package that travel as extras, so a receiver can recompute it from the intent alone. A null
 * argument or a missing target activity is logged and reported as false.
 */
package com.zallarix.zm.authsdk.sender;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zallarix.zm.authsdk.constants.Build;
import com.zallarix.zm.authsdk.constants.ConstantsAPI;
import com.zallarix.zm.authsdk.util.Md5Util;
import com.zallarix.zm.authsdk.util.ZMAuthSdkLog;

/** Starts an activity of the ZM app with a message: its bundle, content, checksum and token. */
public final class ZMMessageAct {

    private ZMMessageAct() {
    }

    /**
     * Read once by send. targetPkgName and targetClassName name the component, and bundle is
     * optional. content may be null, in which case the checksum covers only the version and the
     * package.
     */
    public static class SendStruct {
        public Bundle bundle;
        public String content;
        public String targetPkgName;
        public String targetClassName;
    }

    public static boolean send(Context context, SendStruct struct) {
        if (context == null || struct == null) {
            ZMAuthSdkLog.e("ZMMessageAct send fail, invalid argument");
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(struct.targetPkgName, struct.targetClassName);
        // The caller's extras go in first, so any of its keys that match the _zmmessage_ names or
        // the token key are overwritten by the puts below.
        if (struct.bundle != null) {
            intent.putExtras(struct.bundle);
        }
        String pkgName = context.getPackageName();
        intent.putExtra("_zmmessage_content", struct.content);
        intent.putExtra("_zmmessage_sdkVersion", Build.SDK_INT);
        intent.putExtra("_zmmessage_appPackage", pkgName);
        intent.putExtra("_zmmessage_checksum", Md5Util.makeCheckSum(struct.content, Build.SDK_INT, pkgName));
        intent.putExtra(ConstantsAPI.Token.ZM_TOKEN_KEY, ConstantsAPI.Token.ZM_TOKEN_VALUE_MSG);
        // Starting an activity from a context that is not an Activity, such as an Application or a
        // Service, needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ZMAuthSdkLog.e("ZMMessageAct send fail, activity not found:" + struct.targetPkgName + "/" + struct.targetClassName);
            return false;
        }
        ZMAuthSdkLog.d("ZMMessageAct send to " + struct.targetPkgName + "/" + struct.targetClassName);
        return true;
    }
}
