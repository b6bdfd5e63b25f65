package com.renletra.misc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept across launches in the kit's own preferences file.
 */
public class SharedPreferenceHelper {
    private static final String FILE = "sdk_web_prefs";
    private final SharedPreferences mPrefs;

    private SharedPreferenceHelper(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** A helper over the application's preferences; the system keeps one file instance. */
    public static SharedPreferenceHelper getInstance(Context context) {
        return new SharedPreferenceHelper(context);
    }

    public boolean getBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
