/*
 * Resolves the folders used for crash files, the upload cache and the collect cache. It picks
 * app-specific external storage when it is mounted and app-internal storage otherwise, and with
 * SDKConfig.DEBUG on and a writable external root it uses a shared per-package folder. It also
 * reports free, total and used space through StatFs, in kilobytes. Every volume choice follows the
 * same external-storage-mounted check, so getUsedStorage subtracts figures taken from a single
 * volume.
 */
package com.zallarix.uploaddata.Utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.zallarix.uploaddata.upload.misc.SDKConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * Returns one crash folder, whereas CrashUploadMgr scans both the cache folder and the
     * internal folder.
     */
    public static String getCrashPath(Context context){
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            return getCrashCachePath(context);
        }else {
            return getCrashInternalPath(context);
        }
    }

    public static String getCrashCachePath(Context context){
        // Without usable external storage there is no external folder, and the internal one is used.
        File dir = context.getExternalFilesDir("crash");
        // Both branches end in "/", so the fallback string is identical to getCrashInternalPath
        // and callers can detect the duplicate with equals.
        return dir != null ? dir.getPath() + "/" : getCrashInternalPath(context);
    }

    public static String getCrashInternalPath(Context context){
        return context.getFilesDir() + "/crash/";
    }

    /**
     * Each path carries the package name or lies inside the app's own folders, so apps sharing
     * this code keep separate caches. The app-external branch has no trailing "/", unlike the
     * other two.
     */
    private static String getCachePath(){
        String path;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            if (Environment.getExternalStorageDirectory().canWrite() && SDKConfig.DEBUG) {
                path = Environment.getExternalStorageDirectory() + "/zallarix/uploadcache/"+ SDKConfig.sContext.getPackageName()+"/";
            } else {
                path = SDKConfig.sContext.getExternalFilesDir("uploadcache").getPath() ;
            }
        } else {
            path = SDKConfig.sContext.getFilesDir() + "/uploadcache/" ;
        }
        return path;
    }

    public static File getUploadCacheDirectory() {
        // The folder is created on first use, so callers can write into the returned File
        // directly.
        File dir = new File(getCachePath()) ;
        if(!dir.exists()){
            dir.mkdirs();
        }
        return dir;
    }

    public static String getCollectCacheDir(){
        String path;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(Environment.getExternalStorageDirectory().canWrite() && SDKConfig.DEBUG) {
                path = Environment.getExternalStorageDirectory()+"/zallarix/collectcache/"+ SDKConfig.sContext.getPackageName()+"/";
            }else {
	            path = SDKConfig.sContext.getExternalFilesDir("collectcache").getPath() + "/";
            }
        }else {
            path = SDKConfig.sContext.getFilesDir() + "/collectcache/";
        }
        return path;
    }
    
    /**
     * Total minus available, in KB. For example, 1,000,000 total and 250,000 free give 750,000.
     */
    public static long getUsedStorage() {
		return getTotalStorage() - getAvailStorage();
	}

	public static long getAvailStorage() {
		long storage = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			storage = readAvailSDCardSpace();
		} else {
			storage = readAvailSystemSpace();
		}
		return storage;
	}
	
	private static long getTotalStorage() {
		long storage = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			storage = readTotalSDCardSpace();
		} else {
			storage = readTotalSystemSpace();
		}
		return storage;
	}


    /**
     * 获取系统存储
     */
    private static long readAvailSystemSpace() {
        // Measures the partition under Environment.getRootDirectory, not the app data partition.
        File f = Environment.getRootDirectory();

        StatFs statFs = new StatFs(f.getPath());

        /* 获取block的SIZE */
        long blockSize = statFs.getBlockSize();

        /* 空闲的Block的数量 */
        long availableBlocks = statFs.getAvailableBlocks();

        /* 返回 系统空闲空间 */
        return availableBlocks * blockSize / 1024;
    }
    
    
    /**
     * 获取系统总存储
     */
    private static long readTotalSystemSpace() {
        File f = Environment.getRootDirectory();

        StatFs statFs = new StatFs(f.getPath());

        /* 获取block的SIZE */
        long blockSize = statFs.getBlockSize();

        /* Block的总数量 */
        long totalBlocks = statFs.getBlockCount();

        /* 返回 系统总空间 */
        return totalBlocks * blockSize / 1024;
    }
    
    
    /**
     * 返回SDCARD剩余存储空间
     * 
     * @return 如果存在SDCARD则返回剩余存储空间大小，否则返回0，大小为KB
     */
    @SuppressWarnings("deprecation")
    private static long readAvailSDCardSpace() {
        long availableSpare = 0;
        long blockSize = 0;
        long availableBlocks = 0;
        // Checks the mount state again because it can change after getAvailStorage's check, and
        // returns 0 if it has been unmounted since.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());

            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            /* 返回SDCard空闲大小 */
            availableSpare = (availableBlocks * blockSize) / 1024;
        }
        return availableSpare;
    }
    
    /**
     * 获取sd卡总的大小
     */
    @SuppressWarnings("deprecation")
    private static long readTotalSDCardSpace() {
        long blockSize = 0;
        long totalBlocks = 0;
        long totalSpace = 0;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());

            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
            /* 返回SDCard总大小 */
            totalSpace = (totalBlocks * blockSize) / 1024; 
            
        }
        return totalSpace;
    }

    /**
     * A null stream is ignored and an IOException on close is swallowed, so this can run in
     * cleanup without throwing.
     */
    public static void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

}
