package com.zallarix.uploaddata.upload.misc;

import android.content.Context;

public class SDKConfig {
    public static final boolean FOREIGN_SUPPORTED = false;
    //动态数据是否加密
    public static final boolean BIG_DATA_ENCRYPT = false;
    /**
     * Read by ServerType.calculateServerType. Every value currently yields TYPE_OFFICIAL.
     */
    public static final int LOGIN_SERVER_TYPE = 0;

    /**
     * These fields are not final and can be changed at runtime, unlike the constants above.
     */
    public static boolean SHOW_FLOAT_UI = false;
    public static boolean DEBUG = false;
    public static boolean sIsAutoUpload = true;
    public static int BLOCK_SM = 1;
    public static Context sContext;
    /** When set (a base URL ending in "/"), the stats and QA requests go there instead of the fixed hosts. */
    public static String sServerBaseUrl = null;


    public static String getSDKVersion() {
        return "2.4";
    }

}
