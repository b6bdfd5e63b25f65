package com.zallarix.monitor.core.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Names the vendor ROM: "MIUI", "EMUI", "FLYME", "OPPO", "VIVO", or else the manufacturer in capitals
 * (never null). It is worked out once, from the system properties each ROM sets.
 */
public class Rom {
    private static String sName;

    public static synchronized String getName() {
        if (sName == null) {
            sName = check();
        }
        return sName;
    }

    private static String check() {
        if (!TextUtils.isEmpty(getProp("ro.miui.ui.version.name"))) {
            return "MIUI";
        }
        if (!TextUtils.isEmpty(getProp("ro.build.version.emui"))) {
            return "EMUI";
        }
        if (!TextUtils.isEmpty(getProp("ro.build.version.opporom"))) {
            return "OPPO";
        }
        if (!TextUtils.isEmpty(getProp("ro.vivo.os.version"))) {
            return "VIVO";
        }
        String display = Build.DISPLAY;
        if (display != null && display.toUpperCase().contains("FLYME")) {
            return "FLYME";
        }
        String manufacturer = Build.MANUFACTURER;
        return manufacturer == null ? "" : manufacturer.toUpperCase();
    }

    private static String getProp(String name) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }
}
