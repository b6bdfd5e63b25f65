package com.zallarix.monitor.core.util;

import com.zallarix.uploaddata.Utils.DyLog;

/**
 * The monitor's log calls. They go to the upload part's DyLog, which does the work.
 */
public class Log {

    public static void d(String msg) {
        DyLog.d(msg);
    }

    public static void d(String tag, String msg) {
        DyLog.d(tag, msg);
    }

    public static void e(String msg) {
        DyLog.e(msg);
    }

    public static void debug(String msg) {
        DyLog.debug(msg);
    }
}
