package com.zallarix.monitor.core.util;

import android.content.Context;
import android.content.res.Resources;

import com.zallarix.uploaddata.upload.misc.DeviceUtil;

/**
 * Screen figures for the float panel, and the device id for the QA form (from the upload part's
 * DeviceUtil).
 */
public class DeviceUtils {

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getDevWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getDevHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static String getSerialNum(Context context) {
        return DeviceUtil.getIMei(context);
    }
}
