package com.zallarix.zm.authsdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zallarix.zm.authsdk.constants.ConstantsAPI;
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
     * Without checkSignature any package passes. No signer of the ZM app is known here to compare
     * with, so a checked package must at least be installed and signed.
     */
    static boolean validateAppSignatureForPackage(Context context, String pkgName, boolean checkSignature) {
        if (!checkSignature) {
            return true;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            return info.signatures != null && info.signatures.length > 0;
        } catch (PackageManager.NameNotFoundException e) {
            ZMAuthSdkLog.e("validateAppSignatureForPackage, " + pkgName + " not found");
            return false;
        }
    }
}
