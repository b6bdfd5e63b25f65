/*
 * Finds crash files and uploads each one. uploadCrashLog gathers the native crash directory and
 * both app crash folders, skipping duplicates, and sends every regular file in them through
 * genCrashInfo and CrashBuglyDataPacker to the uploader. getCrashHead writes the JSON line whose
 * keys genCrashInfo later reads back from the last line of a crash file. The single instance also
 * listens for network changes and rescans when a connection comes up after a failed upload. init
 * must run first, so that the uploader is ready and the callback is registered.
 */
package com.zallarix.upload;

import android.content.Context;
import android.text.TextUtils;

import com.zallarix.crashsdk.CrashProxy;
import com.zallarix.uploaddata.Utils.DyLog;
import com.zallarix.uploaddata.Utils.FileUtil;
import com.zallarix.uploaddata.Utils.MemorySampler;
import com.zallarix.uploaddata.upload.misc.NetWorkStateMgr;
import com.zallarix.uploaddata.upload.misc.NetWorkStateMgrChangeCallBack;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyUploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashUploadMgr implements NetWorkStateMgrChangeCallBack {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static CrashUploadMgr sInstance = new CrashUploadMgr();

    /**
     * 构造方法
     */
    private CrashUploadMgr() {
    }

    public static CrashUploadMgr getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        BuglyUploader.getInstance().init(context);
        NetWorkStateMgr netWorkStateMgr = new NetWorkStateMgr(context);
        netWorkStateMgr.registerNetworkStateChangeCallback(this);
    }

    private void uploadCrash(String filePath) {
        // With auto-upload off, every file is skipped and stays on disk for a later scan.
        if (!SDKConfig.sIsAutoUpload) {
            DyLog.d("uploadCrash is not auto upload");
            return;
        }

        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            // Reads the file's last line for device figures. A parse failure still gives a
            // CrashInfo with only the path and crash type set.
            CrashInfo crashInfo = genCrashInfo(filePath);
            DyLog.d("crashInfo " + crashInfo);
            if (crashInfo == null) {
                DyLog.d("uploadCrash CrashInfo gen failed");
                return;
            }
            CrashBuglyDataPacker crashEvent = CrashBuglyDataPacker.genEvent(crashInfo);
            BuglyUploader.getInstance().uploadFile(crashEvent);
        } else {
            DyLog.d("uploadCrash file is not exist");
        }

    }

    /**
     * The native crash directory is added only when it is set. Both app crash folders are always
     * scanned, whether or not external storage is mounted, each folder once.
     */
    public void uploadCrashLog(Context context) {
        List<String> dirList = new ArrayList<>();
        String nativeCrashDir = CrashProxy.CRASH_DIR;
        if (!TextUtils.isEmpty(nativeCrashDir)) {
            dirList.add(nativeCrashDir);
        }
        // The contains check matters when external storage is unavailable. getCrashCachePath then
        // returns the exact internal path string, so that folder is added and scanned once.
        for (String dir : new String[]{FileUtil.getCrashCachePath(context), FileUtil.getCrashInternalPath(context)}) {
            if (!dirList.contains(dir)) dirList.add(dir);
        }

        if (dirList.size() <= 0) {
            DyLog.d("ZMGameLog, no valid crash dir path is found.");
            return;
        }
        uploadFilePath(dirList);

    }

    private void uploadFilePath(List<String> dirList) {
        for (String s : dirList) {
            File file = new File(s);
            if (!file.isDirectory()) {
                //不是文件夹则继续
                continue;
            }

            File[] files = file.listFiles();
            if (files == null) {
                //无法列出文件
                continue;
            }

            // Entries that are subdirectories are passed on too, but uploadCrash drops anything
            // that is not a regular file.
            for (File f : files) {
                uploadCrash(f.getPath());
            }
        }
    }

    /**
     * Builds one JSON line that is newline-terminated, with the same keys genCrashInfo reads.
     * Example: 90500 ms since BuglyConfig.sStartTime gives usetime 90. The storage values are
     * FileUtil's kilobyte figures divided by 1024 once more. A JSONException is only printed, and
     * whatever was put before it is kept.
     */
    public String getCrashHead() {
        JSONObject jsonObject = new JSONObject();
        int timePass = (int) ((System.currentTimeMillis() - BuglyConfig.sStartTime) / 1000);
        try {
            jsonObject.put("usetime", timePass);
            jsonObject.put("availablemem", (int) MemorySampler.getFreeMemory(BuglyUploader.getContext()));
            jsonObject.put("usemem", MemorySampler.getMemory_app());
            jsonObject.put("storage", (int) (FileUtil.getAvailStorage() / 1024));
            jsonObject.put("usestorage", (int) (FileUtil.getUsedStorage() / 1024));
            jsonObject.put("user_id", BuglyConfig.sUserId);
            jsonObject.put("role_id", BuglyConfig.sRoleId);
            jsonObject.put("crash_extension", BuglyConfig.sCrashExtension);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString() + "\n";
    }

    /**
     * Returns null only when the path is not an existing regular file.
     */
    private CrashInfo genCrashInfo(String filePath) {
        CrashInfo crashInfo = null;
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return crashInfo;
        }

        crashInfo = new CrashInfo(filePath);
        crashInfo.crashType = getCrashType(filePath);

        try {
            String lastLine = readLastLine(file, "utf-8");
            DyLog.i("readLastLine last Line is " + lastLine);
            if (!TextUtils.isEmpty(lastLine)) {
                JSONObject jsonObject = new JSONObject(lastLine);
                // optInt and optString give 0 and "" for missing or mistyped keys. build then
                // falls back to configured ids and omits the extension.
                crashInfo.runTime = jsonObject.optInt("usetime");
                crashInfo.freeMemory = jsonObject.optInt("availablemem");
                crashInfo.appUesdMemory = jsonObject.optInt("usemem");
                crashInfo.freeDisk = jsonObject.optInt("storage");
                crashInfo.usedDisk = jsonObject.optInt("usestorage");
                crashInfo.userId = jsonObject.optInt("user_id");
                crashInfo.roleId = jsonObject.optInt("role_id");
                crashInfo.crashExtension = jsonObject.optString("crash_extension");
            }
        } catch (Throwable e) {
            DyLog.w("genCrashInfo failed for " + e.getMessage());
        }

        return crashInfo;
    }

    private static String getCrashType(String filePath) {
        File file = new File(filePath);
        // Only the file name is tested, so a crash file whose name starts with "Stack-" is typed
        // "C1002" and every other file "C1003".
        if (file.getName().startsWith("Stack-")) {
            return "C1002";
        } else {
            return "C1003";
        }
    }

    @Override
    public void onNetWorkStateMgrChange(int oldState, int newState) {
        // Only the three connected states start a rescan, and only while
        // BuglyConfig.sIsUploadFailed is set. Any other state is just logged.
        switch (newState) {
            case NetWorkStateMgr.WIFI:
            case NetWorkStateMgr.MOBILE:
            case NetWorkStateMgr.ETH:
                if (BuglyConfig.sIsUploadFailed) {
                    // Uses the context stored in SDKConfig, because the callback receives none.
                    uploadCrashLog(SDKConfig.sContext);
                }
                break;
            default:
                break;
        }
        DyLog.d("archive onNetWorkStateMgrChange _oldState =" + oldState + ",_newState=" + newState
                + ",Thread.currentThread().getId()=" + android.os.Process.myTid());
    }

    /**
     * 读取文件最后一行
     * @param sourceFile
     *            文件。
     * @param charsetName
     *            The name of a supported charset
     * @return 最后一行
     * @throws IOException
     */
    public static String readLastLine(File sourceFile, String charsetName) throws IOException {
        if (!sourceFile.exists() || sourceFile.isDirectory() || !sourceFile.canRead()) {
            return null;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(sourceFile, "r");
            long len = raf.length();
            if (len == 0L) {
                return "";
            } else {
                // The scan starts one byte before the final byte, so a trailing newline is not
                // mistaken for the line break. For "ab\n{...}\n" it stops at index 2 and returns
                // "\n{...}\n". The JSON parser skips the surrounding whitespace.
                long pos = len - 1;
                while (pos > 0) {
                    pos--;
                    raf.seek(pos);
                    if (raf.readByte() == '\n') {
                        break;
                    }
                }
                // If no newline is found, the whole file from offset 0 is returned. A one-byte
                // file skips the loop and reads that single byte.
                if (pos == 0) {
                    raf.seek(0);
                }
                byte[] bytes = new byte[(int) (len - pos)];
                raf.read(bytes);
                if (charsetName == null) {
                    return new String(bytes);
                } else {
                    return new String(bytes, charsetName);
                }
            }
        } catch (FileNotFoundException e) {
            // A file that vanished or cannot be opened gives null, as does the precheck above. An
            // empty file gives "" instead.
            return null;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e2) {
                }
            }
        }
    }
}
