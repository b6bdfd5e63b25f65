package com.zallarix.zm.authsdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.zallarix.zm.authsdk.constants.ConstantsAPI;
import com.zallarix.zm.authsdk.constants.ConstantsAPIUtil;
import com.zallarix.zm.authsdk.util.ZMAuthSdkLog;

class ZMApiImplComm {

    private ZMApiImplComm() {
    }

    /** True when the Intent carries the given token, which the ZM app puts in every message. */
    static boolean isIntentFromZM(Intent intent, String token) {
        if (intent == null || token == null) {
            return false;
        }
        return token.equals(intent.getStringExtra(ConstantsAPI.Token.ZM_TOKEN_KEY));
    }

    /**
     * Without checkSignature any package passes. A checked package must be installed and signed
     * with ConstantsAPIUtil.ZMApp.zmAppSignature; while that is unset, none passes.
     */
    static boolean validateAppSignatureForPackage(Context context, String pkgName, boolean checkSignature) {
        if (!checkSignature) {
            return true;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    if (signature.toCharsString().equalsIgnoreCase(ConstantsAPIUtil.ZMApp.zmAppSignature)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            ZMAuthSdkLog.e("validateAppSignatureForPackage, " + pkgName + " not found");
            return false;
        }
    }
}
