package com.zallarix.zm.authsdk.util;

import android.util.Log;

import com.zallarix.zm.authsdk.constants.Build;

/** The SDK's log: debug lines only when Build.isDebug, errors always. */
public final class ZMAuthSdkLog {
    private static final String TAG = "ZMAuthSdk";

    private ZMAuthSdkLog() {
    }

    public static void d(String msg) {
        if (Build.isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
