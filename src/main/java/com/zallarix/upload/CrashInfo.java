package com.zallarix.upload;

import java.io.Serializable;

/**
 * The figures recorded for one crash file (read back from its crash head by CrashUploadMgr) and
 * sent with it by CrashBuglyDataPacker. Memory in KB, storage in MB, runTime in seconds.
 */
public class CrashInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    String filePath;
    String crashType;
    String crashExtension;
    int runTime;
    int freeMemory;
    int appUesdMemory;
    int freeDisk;
    int usedDisk;
    int userId;
    int roleId;

    public CrashInfo(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        return "CrashInfo{filePath=" + filePath + ", crashType=" + crashType + ", runTime=" + runTime
                + ", freeMemory=" + freeMemory + ", appUesdMemory=" + appUesdMemory + ", freeDisk=" + freeDisk
                + ", usedDisk=" + usedDisk + ", userId=" + userId + ", roleId=" + roleId
                + ", crashExtension=" + crashExtension + "}";
    }
}
