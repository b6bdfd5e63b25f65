/*
 * Lets Unity scripts check permissions, read or copy files packed in the APK assets, and read
 * network, device, locale, build and installed-app information. Each method that needs a context
 * gets it from GetUnityActivity, so UnityPlayer.currentActivity must be set before those calls.
 * Network lookups are passed to NativeNet and the installed-app times to NativeNormal; the rest
 * call Android framework APIs directly. Asset I/O errors are caught and returned as false, null or
 * a printed stack trace instead of being thrown.
 */
package com.zallarix.nativehelp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class NativeHelp {
    // 是否有权限
    public static boolean HasPermission(String PermissionName) {
        // Uses the application context; true only when the result equals PERMISSION_GRANTED, so a
        // denied or unknown permission name gives false.
        return PackageManager.PERMISSION_GRANTED == GetUnityActivity().getApplicationContext().checkCallingOrSelfPermission(PermissionName);
    }
    //Assets
    public static boolean IsAssetsFile(String fileName){
        // Checks that the asset exists by opening it and closing it at once; AssetManager.open
        // throws IOException for a missing path, which becomes false.
        AssetManager assetManager = GetUnityActivity().getAssets();
        InputStream inputStream;
        try{
            inputStream = assetManager.open(fileName);
            if(inputStream != null){
                inputStream.close();
                return true;
            }
        }catch (IOException e){
            return false;
        }
        return false;
    }
    /**
     * Reads the whole asset into memory in 1024-byte chunks; returns null when the asset can't be
     * opened or read, so callers must test for null instead of catching.
     */
    public static byte[] LoadAssetsFile(String fileName) throws Exception {
        AssetManager assetManager = GetUnityActivity().getAssets();
        try (InputStream inputStream = assetManager.open(fileName)) {
            if(inputStream != null){
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length = 0;
                // read returns -1 at end of stream, and each write copies only the bytes actually
                // read, so a last chunk of 300 bytes adds 300 bytes, not 1024.
                while ((length = inputStream.read(buffer)) != -1){
                    bytestream.write(buffer,0,length);
                }
                // Closing a ByteArrayOutputStream does not discard its buffer; toByteArray still
                // returns every byte written.
                bytestream.close();
                return bytestream.toByteArray();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }
    // 文件替换
    public static void CopyAssets(String oldPath, String newPath,boolean rep) {
        try {
            String fileNames[] = GetUnityActivity().getAssets().list(oldPath);
            if (fileNames.length > 0) {
                // directory
                File file = new File(newPath);
                // The mkdirs result is ignored; it also returns false when the directory already
                // exists.
                file.mkdirs();
                for (String fileName : fileNames) {
                    // Paths are joined with "/", e.g. oldPath "data", newPath "out" and child
                    // "a.txt" copy "data/a.txt" to "out/a.txt".
                    CopyAssets(oldPath + "/" + fileName, newPath + "/" + fileName,rep);
                }
            } else {
                // file
                InputStream is = GetUnityActivity().getAssets().open(oldPath);
                File file = new File(newPath);
                // An existing file is skipped only when replacement is off.
                if (file.exists()&&rep!=true) {
                    is.close();
                    return;
                }

                // A failed mkdirs only prints a message; the copy still goes on and tries to open
                // the target.
                if(!file.getParentFile().exists()){
                    if (!file.getParentFile().mkdirs()) {
                        System.out.println("创建失败");
                    }
                }

                // Truncates and rewrites the target from the start. Both streams are closed, also on failure.
                try (InputStream in = is; FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 获取Net情况
    public static String GetNetType()
    {
        // Passes the application context, not the activity.
        return NativeNet.getNetType(GetUnityActivity().getApplicationContext());
    }

    // IP
    public static String GetIp(){
        return NativeNet.getIPAddress(GetUnityActivity().getApplicationContext());
    }

    // Get Mac
    public static String GetMac(){
        return NativeNet.getMacAddress();
    }

    // 获取唯一标志
    public static String GetImei() {
        TelephonyManager tm = (TelephonyManager) GetUnityActivity().getApplication().getSystemService(Activity.TELEPHONY_SERVICE);
        // The device id is read only when READ_PHONE_STATE is granted; otherwise an empty string
        // is returned rather than null.
        if (PackageManager.PERMISSION_GRANTED == GetUnityActivity().getBaseContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
            return tm.getDeviceId();
        }
        return "";
    }

    // ANDROID ID
    public static String GetAndroidID(){
        return Settings.Secure.getString(GetUnityActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // 手机型号
    public static String GetSystemModel(){
        return android.os.Build.MODEL;
    }

    // 手机品牌
    public static String GetDeviceBrand() {
        return android.os.Build.BRAND;
    }

    // 语言
    public static String GetLC() {
        // Joins the default locale's language and country with "_", e.g. English in the United
        // States gives "en_US"; a locale without a country gives "en_".
        String lan = Locale.getDefault().getLanguage();
        String cou = Locale.getDefault().getCountry();
        return lan + "_" + cou;
    }

    // 系统构建号
    public static String GetBuildVersion() {
        // Build.ID is the build identifier string, not the numeric SDK level.
        return android.os.Build.ID;
    }

    // 软件安装/升级时间
    public static String GetAppsTimeInfo(){
        // The scan of installed packages is done in NativeNormal; this only passes in the package
        // manager.
        return NativeNormal.GetAppsTimeInfo(GetUnityActivity().getPackageManager());
    }
    /**
     * Returns UnityPlayer.currentActivity as it stands; the methods that call this use the result
     * without a null check.
     */
    private static Activity GetUnityActivity()
    {
        return UnityPlayer.currentActivity;
    }
}
