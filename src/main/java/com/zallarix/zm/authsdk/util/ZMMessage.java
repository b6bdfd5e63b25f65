/*
 * Sends a broadcast carrying the same extras and checksum layout as ZMMessageAct.send, restricted
 * by setPackage to the given package. Its true result only means that sendBroadcast was called,
 * because a broadcast reports no delivery.
 */
package com.zallarix.zm.authsdk.util;

import android.content.Context;
import android.content.Intent;

import com.zallarix.zm.authsdk.constants.Build;
import com.zallarix.zm.authsdk.constants.ConstantsAPI;

/** Sends the ZM app a broadcast message: an action for its package with content, checksum and token. */
public final class ZMMessage {

    private ZMMessage() {
    }

    public static class ZMMessageStruct {
        public String packageName;
        public String intentAction;
        public String content;
    }

    public static boolean sendZMMessage(Context context, ZMMessageStruct struct) {
        // An Intent needs an action to be matched, so a null action is rejected. A null
        // packageName is not checked here, and setPackage(null) then sets no package restriction.
        if (context == null || struct == null || struct.intentAction == null) {
            ZMAuthSdkLog.e("ZMMessage send fail, invalid argument");
            return false;
        }
        String pkgName = context.getPackageName();
        Intent intent = new Intent(struct.intentAction);
        intent.setPackage(struct.packageName);
        intent.putExtra("_zmmessage_content", struct.content);
        intent.putExtra("_zmmessage_sdkVersion", Build.SDK_INT);
        intent.putExtra("_zmmessage_appPackage", pkgName);
        intent.putExtra("_zmmessage_checksum", Md5Util.makeCheckSum(struct.content, Build.SDK_INT, pkgName));
        intent.putExtra(ConstantsAPI.Token.ZM_TOKEN_KEY, ConstantsAPI.Token.ZM_TOKEN_VALUE_MSG);
        context.sendBroadcast(intent);
        ZMAuthSdkLog.d("ZMMessage send " + struct.intentAction + " to " + struct.packageName);
        return true;
    }
}
