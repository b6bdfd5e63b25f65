package com.zallarix.zm.authsdk.openapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zallarix.zm.authsdk.util.ZMAuthSdkLog;

/**
 * Reads the values the ZM app shares through its ContentProvider (one row per key, the value as
 * text). Without the provider, or without the key, getInt gives the default.
 */
class ZMSharedPreferences {
    private static final Uri CONTENT_URI = Uri.parse("content://com.zallarix.implayer.sdk.comm.provider/sharedpref");
    private static final String[] COLUMNS = {"key", "value"};

    private final Context mContext;

    ZMSharedPreferences(Context context) {
        mContext = context;
    }

    int getInt(String key, int defValue) {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(CONTENT_URI, COLUMNS, "key = ?", new String[]{key}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("value")));
            }
        } catch (Exception e) {
            ZMAuthSdkLog.e("ZMSharedPreferences getInt " + key + " failed:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defValue;
    }
}
