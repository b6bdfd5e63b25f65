/*
 * Reads device and app version details: the Android SDK level, the app's version name from
 * PackageManager and a shortened form of it, and a one-line device summary.
 */
package com.zallarix.uploaddata.upload.misc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public class Misc {
    /**
     * 当前SDK版本
     *
     * @return
     */
    public static int getAndroidSDK() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取当前版本的主版本号
     *
     * @param ctx
     * @return
     */
    public static String getLocalVersionMainString(Context ctx) {
        String ver = getLocalVersionString(ctx);
        if (TextUtils.isEmpty(ver)) {
            return ver;
        }
        int lastDotPos = ver.lastIndexOf(".");
        if (lastDotPos < 0) {
            return ver;
        }
        ver = ver.substring(0, lastDotPos);
        return ver;

    }

    /**
     * 获取当前版本号 形式如2.1.3.245
     *
     * @param ctx
     * @return
     */
    public static String getLocalVersionString(final Context ctx) {
        String ver = "";
        // Any failure, including an unknown package name, gives an empty string instead of an
        // exception.
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            ver = pi.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            ver = "";
        } catch (Exception e) {
            ver = "";
        }
        return ver;
    }

    /**
     * 返回格式：hardware:; os:; computer:
     *
     * @param ctx
     * @return
     */
    public static String getDeviceInfo(Context ctx) {
        String osVersion = Build.VERSION.RELEASE;  // os version
        String model = Build.MODEL; // model
        StringBuilder sbFormat = new StringBuilder();
        sbFormat.append("hardware:%s");//手机型号
        sbFormat.append(";os:%s");//安卓版本
        sbFormat.append(";computer:%s");//SDK及软件版本
        String sdkVersion = "SDK版本:" + Build.VERSION.SDK_INT + ", " + "软件版本:" + Misc.getLocalVersionString(ctx);
        // Fills the placeholders in order, model then OS release then the SDK and app version
        // text, e.g. "hardware:<model>;os:<release>;computer:SDK版本:...".
        return String.format(sbFormat.toString(), model, osVersion, sdkVersion);
    }
}
