/*
 * Holds process-wide upload settings as mutable public static fields, which other classes read and
 * write directly with no locking. BuglyUploader.init sets sStartTime to the wall-clock time when
 * it first sees a new application context.
 */
package com.zallarix.uploaddata.upload.uploader;

public class BuglyConfig {
    public static long sStartTime;
    public static String sEngineVer = "";
    public static String sScriptVer = "";
    public static String sCrashExtension = "";
    public static int sRoleId = 0;
    public static int sUserId = 0;
    public static int sGameId = 0;
    public static String sLogicServiceId = "";
    public static boolean sIsCaptureCrash = true;
    public static boolean sBuglyIsInside = false;
    public static String sLogType = "";
    public static String sCrashLogName = "c_collapse_monitor_2.0";
    public static String sErrorLogName = "c_custom_scripterr_monitor_2.0";
    public static String sApmLogName = "c_custom_performance_monitor_2.0";
    public static String sGameVersion = "0";
    /**
     * Has no initializer, so like sBuglyErrorHost it starts as null.
     */
    public static String sBuglyCrashHost;
    public static String sBuglyErrorHost = null;
    public static boolean sIsUploadFailed = false;

    public static int mMonitorOptions = 0;
    public static int mInterval = 3;
}
