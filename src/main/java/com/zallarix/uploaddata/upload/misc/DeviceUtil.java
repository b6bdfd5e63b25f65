/*
 * Reads the device ID and operator name from TelephonyManager. A missing context, a null value or
 * a denied permission becomes an empty string.
 */
package com.zallarix.uploaddata.upload.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/** Device figures from TelephonyManager; no context, no permission or no value gives "". */
public class DeviceUtil {

    /**
     * The annotation only silences lint. At run time a missing permission shows up as the
     * SecurityException caught below.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMei(Context context) {
        TelephonyManager tm = getTelephony(context);
        if (tm == null) {
            return "";
        }
        try {
            String id = tm.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getOperatorName(Context context) {
        TelephonyManager tm = getTelephony(context);
        if (tm == null) {
            return "";
        }
        String name = tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    private static TelephonyManager getTelephony(Context context) {
        // Without a context no TelephonyManager is fetched, and callers return "".
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
