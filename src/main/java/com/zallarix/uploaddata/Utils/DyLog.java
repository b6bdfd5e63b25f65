package com.zallarix.uploaddata.Utils;

import android.util.Log;

import com.zallarix.uploaddata.upload.misc.SDKConfig;

/** Log wrapper of the upload part; debug() (URLs, bodies) is written only when SDKConfig.DEBUG is on. */
public class DyLog {
    private static final String TAG = "UploadData";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        if (SDKConfig.DEBUG) {
            Log.v(TAG, String.valueOf(msg));
        }
    }
}
