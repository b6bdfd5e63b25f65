/*
 * Holds the auth SDK's version numbers. Each SDK_INT value packs the major version into the high
 * 16 bits and the minor into the low 16, so 0x10001 is 1.1.
 */
package com.zallarix.zm.authsdk.constants;

public class Build {
    //SDK_INT -> Major Version(16bit) | Minor Version(16bit)
    public static int MIN_SDK_INT = 0x10001;
    public static int SDK_INT_SUPPORT_SHARE_WEBPAGE = 0x10002;
    public static int SDK_INT = 0x10003;

    public static final boolean isDebug = false;

    static int getMajorVersion(){
        return 1;
    }
    static int getMinorVersion(){
        return 2;
    }

    static String SDK_VERSION_NAME = "android 2.1.3";
}
