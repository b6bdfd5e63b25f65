package com.zallarix.monitor.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The small key-value store of the monitor and of the web board's permission flags (one
 * SharedPreferences file). Missing keys read as 0, false or null.
 */
public class SharedPreferenceHelper {
    private static final String NAME = "apm_sdk_prefs";
    private final SharedPreferences mPrefs;

    private SharedPreferenceHelper(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** A helper over the current application's file; the system keeps one file instance. */
    public static SharedPreferenceHelper getInstance(Context context) {
        return new SharedPreferenceHelper(context);
    }

    public boolean getBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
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
