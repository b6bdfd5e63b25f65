package com.zallarix.lib.logger;

import android.util.Log;

/** Debug log of the image library; on when the tag "zallarix" is loggable at DEBUG. */
public class DLog {

    public static final String TAG = "zallarix";

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
