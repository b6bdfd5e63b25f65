package com.zallarix.monitor.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The monitor's small key-value store (one SharedPreferences file). Missing keys read as 0 or null.
 */
public class SharedPreferenceHelper {
    private static final String NAME = "apm_sdk_prefs";
    private static SharedPreferenceHelper sInstance;
    private final SharedPreferences mPrefs;

    private SharedPreferenceHelper(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferenceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SharedPreferenceHelper(context);
        }
        return sInstance;
    }

    public long getLong(String key) {
        return mPrefs.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public int getInt(String key) {
        return mPrefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
