/*
 * Sets up crash capture. init chooses a crash directory, installs DyCrashHandler as the default
 * uncaught-exception handler, installs native capture when the shared capture flag is on, and
 * initializes the upload manager. isNativeInit and that flag record whether native capture is
 * installed, and setCrashCapture switches it at runtime. The report object is shared: initNative
 * or updateAccount creates it, and testNativeCrash needs it to exist.
 */
package com.zallarix.crashsdk;

import android.content.Context;
import android.text.TextUtils;

import com.zallarix.dycrashcatcher.DyCrashCatcherApi;
import com.zallarix.dycrashcatcher.DyCrashReport;
import com.zallarix.upload.CrashUploadMgr;
import com.zallarix.uploaddata.Utils.FileUtil;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;

public class CrashProxy {
	
	private static Thread.UncaughtExceptionHandler sDyCrashHandler;
	
	private static DyCrashCatcherApi sDyNativeCrash;
	
	private static boolean isNativeInit = false;
	
	public static String CRASH_DIR;
	
	private static DyCrashReport  sDyCrashReport;

	public static void init(Context context, final String crashDir){
	    // A null or empty directory falls back to FileUtil.getCrashPath.
	    if (!TextUtils.isEmpty(crashDir)) {
            CRASH_DIR = crashDir;
        }else {
            CRASH_DIR = FileUtil.getCrashPath(context);
        }
		// The handler is built before it is installed, so its constructor captures the previous
		// default handler rather than itself.
		sDyCrashHandler = new DyCrashHandler();
		Thread.setDefaultUncaughtExceptionHandler(sDyCrashHandler);

        if (BuglyConfig.sIsCaptureCrash) {
            initNative();
        }
        
        CrashUploadMgr.getInstance().init(context);
	}
	
	public static void updateAccount(int gameId ,int channel ,String appVersion){
		// Creates the report lazily when native capture was never initialized.
		if (sDyCrashReport == null) {
			sDyCrashReport = new DyCrashReport();
		}
		sDyCrashReport.UpdateAccount(gameId, channel, appVersion);
	}
	
	private static void initNative(){
		// Guards against installing the native handler twice.
		if (!isNativeInit) {
			ExceptionHandler.createDir(CRASH_DIR);
			sDyCrashReport = new DyCrashReport();
			sDyCrashReport.InstallJNI(CRASH_DIR);
			isNativeInit = true;
		}
	}
	
	/**
	 * 触发一次native崩溃，用于测试
	 */
	public static void testNativeCrash(){
		sDyCrashReport.CrashJNI();
	}
	
	/**
	 * 设置是否捕获crash信息
	 * @param isCapture
	 */
	public static void setCrashCapture(boolean isCapture){
		// No-op when the requested state already matches the flag.
		if (BuglyConfig.sIsCaptureCrash == isCapture) {
			return;
		}
		
    	if (isCapture) {
    		if (!isNativeInit) {
    			initNative();
    		}else {
    			 sDyCrashReport.InstallJNI(CRASH_DIR);
    			 isNativeInit = true;
			}
		}else {
			 // A report object is created if none exists, so that UninstallJNI can still be
			 // called.
			 if (sDyCrashReport != null) {
            	sDyCrashReport.UninstallJNI();
			}else {
				sDyCrashReport = new DyCrashReport();
				sDyCrashReport.UninstallJNI();
			}
			 isNativeInit = false;
		}
	
        // The flag changes only after install or uninstall, and DyCrashHandler reads it.
        BuglyConfig.sIsCaptureCrash = isCapture;
	}
	
	public static String getSDKVersion() {
		return "2.4";
	}
}
