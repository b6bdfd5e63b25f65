/*
 * Sends block and normal monitoring data to the Bugly uploader and keeps a local cache of APM data
 * between runs. Both upload overloads do nothing unless auto-upload is on and Bugly is supported.
 * init sets up the supported uploaders and, for Bugly, replays cached data. cacheCollectData
 * stores one Java-serialized object per user id. readCollectCache deserializes every ".apm" file
 * in the cache folder, uploads models whose size is at least 20, and then deletes each file.
 */
package com.zallarix.monitor.uploadlog;

import android.content.Context;

import com.zallarix.monitor.core.APMController;
import com.zallarix.monitor.core.object.ApmUploadModel;
import com.zallarix.monitor.core.object.BlockInfo;
import com.zallarix.monitor.core.object.NormalInfo;
import com.zallarix.monitor.core.util.Log;
import com.zallarix.uploaddata.Utils.DyLog;
import com.zallarix.uploaddata.Utils.FileUtil;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyUploader;
import com.zallarix.uploaddata.upload.uploader.QAUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UploadLogMgr {
    /**
     * The singleton is created eagerly when the class loads.
     */
    private static UploadLogMgr sInstance = new UploadLogMgr();

    public static UploadLogMgr getInstance() {
        return sInstance;
    }

    /**
     * Data dropped here because of the flag or missing Bugly support is neither sent nor cached.
     */
    public void upload(BlockInfo blockInfo) {
        if (!SDKConfig.sIsAutoUpload) {
            Log.d("upload Apm is not auto upload");
            return;
        }
        if (APMController.isSupportBugly()) {
            BlockBuglyDataPacker dataPacker = BlockBuglyDataPacker.genEvent(blockInfo);
            BuglyUploader.getInstance().upload(dataPacker);
        }
    }

    public void upload(NormalInfo normalInfo) {
        if (!SDKConfig.sIsAutoUpload) {
            Log.d("upload Apm is not auto upload");
            return;
        }
        if (APMController.isSupportBugly()) {
            ApmUploadDataPacker dataPacker = new ApmUploadDataPacker(normalInfo);
            BuglyUploader.getInstance().upload(dataPacker);
        }
    }

    /**
     * 初始化上报模块
     */
    public void init(Context context) {
        if (APMController.isSupportBugly()) {
            BuglyUploader.getInstance().init(context);
            // The replay uploads through BuglyUploader, so it has to run after that uploader's
            // init.
            readCollectCache();
        }
        if (APMController.isSupportQA()) {
            QAUploader.getInstance().init(context);
        }
    }

    /**
     * 未上报成功的apm数据缓存
     */
    public void cacheCollectData(Object object) {
        // The path is the cache folder plus the user id plus ".apm". Each call replaces the
        // previous file, so only the latest object per user is kept.
        String collectFilePath = FileUtil.getCollectCacheDir() + BuglyConfig.sUserId + ".apm";
        File collectFile = new File(collectFilePath);
        if (!collectFile.getParentFile().exists()) {
            collectFile.getParentFile().mkdirs();
        }
        if (collectFile.exists()) {
            collectFile.delete();
        }
        try {
            collectFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(collectFile);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            // The inner finally closes both streams even when writeObject fails. Any IOException
            // along the way is only printed.
            try {
                objectOutputStream.writeObject(object);
            } finally {
                objectOutputStream.close();
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除缓存在本地的apm数据
     */
    public void deleteCollectCache() {
        // This path has to match the one built in cacheCollectData.
        String collectFilePath = FileUtil.getCollectCacheDir() + BuglyConfig.sUserId + ".apm";
        File collectFile = new File(collectFilePath);
        if (collectFile.exists()) {
            collectFile.delete();
            DyLog.d("del " + collectFilePath);
        }
    }

    private void readCollectCache() {
        File collectCacheDir = new File(FileUtil.getCollectCacheDir());
        File[] files = collectCacheDir.listFiles();
        // listFiles returns null when the folder is missing or cannot be listed.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().endsWith(".apm")) {
                ApmUploadModel apmModel = (ApmUploadModel) readFromFile(file);
                // Unreadable models and models whose size is under 20 are not uploaded.
                if (apmModel != null && apmModel.getSize() >= 20) {
                    // This goes through upload(NormalInfo), so it is still subject to the
                    // auto-upload flag, and the file is deleted after it either way.
                    UploadLogMgr.getInstance().upload(apmModel.genNormalUploadInfo());
                    DyLog.d("upload " + file.getName());
                }
                // Every ".apm" file is removed once it has been read, whether or not it was
                // uploaded, and whichever user id it belongs to.
                file.delete();
            }
        }
    }

    /**
     * Returns the deserialized object, or null on any read failure. Only a class-version mismatch
     * deletes the file here.
     */
    private Object readFromFile(File objFile) {
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        Object object = null;
        try {
            DyLog.d(" read from " + objFile.getPath());
            fileInputStream = new FileInputStream(objFile);
            objectInputStream = new ObjectInputStream(fileInputStream);
            object = objectInputStream.readObject();
        } catch (InvalidClassException e) {
            e.printStackTrace();
            // 缓存的类版本不兼容，删除该文件
            objFile.delete();
            DyLog.d(" delete from " + objFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            FileUtil.close(objectInputStream);
            FileUtil.close(fileInputStream);
        }
        return object;
    }
}
