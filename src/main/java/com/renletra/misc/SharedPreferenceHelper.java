package com.renletra.misc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept across launches in the kit's own preferences file.
 */
public class SharedPreferenceHelper {
    private static final String FILE = "sdk_web_prefs";
    private static SharedPreferenceHelper sInstance;
    private final SharedPreferences mPrefs;

    private SharedPreferenceHelper(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferenceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SharedPreferenceHelper(context);
        }
        return sInstance;
    }

    public boolean getBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
