package com.zallarix.buglysdk;

import com.zallarix.uploaddata.Utils.FileUtil;
import com.zallarix.uploaddata.Utils.MemorySampler;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyUploader;

import java.io.Serializable;

/**
 * One script error from the game: its name and stack, and the session figures taken when it is
 * made, the same figures as a crash head: seconds since start, free and app memory, free and used
 * storage (MB).
 */
public class ErrorInfo implements Serializable {
    static final long serialVersionUID = 10001001L;

    public String mErrorName;
    public String mStack = "";
    public int runTime;
    public int freeDisk;
    public int usedDisk;
    public int appUesdMemory;
    public int freeMemory;

    public ErrorInfo(String errorName) {
        mErrorName = errorName;
        runTime = (int) ((System.currentTimeMillis() - BuglyConfig.sStartTime) / 1000);
        freeMemory = (int) MemorySampler.getFreeMemory(BuglyUploader.getContext());
        appUesdMemory = (int) MemorySampler.getMemory_app();
        freeDisk = (int) (FileUtil.getAvailStorage() / 1024);
        usedDisk = (int) (FileUtil.getUsedStorage() / 1024);
    }

    public void setStack(String stack) {
        mStack = stack;
    }
}
