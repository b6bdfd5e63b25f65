/*
 * Turns one crash record into an upload event by filling a fixed list of key/value fields in
 * build, drawing on the crash record itself, static settings in BuglyConfig and live device
 * queries. CrashUploadMgr creates each packer through genEvent and hands it to the uploader. The
 * crash file's path goes to the parent class in the constructor. The per-crash extension text is
 * joined onto a short comma-separated map string, with every '&' rewritten as "%26" before it is
 * sent.
 */
package com.zallarix.upload;

import android.os.Build;
import android.text.TextUtils;

import com.zallarix.uploaddata.Utils.DyLog;
import com.zallarix.uploaddata.upload.datapacker.BuglyPostFileDP;
import com.zallarix.uploaddata.upload.misc.DeviceUtil;
import com.zallarix.uploaddata.upload.misc.Misc;
import com.zallarix.uploaddata.upload.misc.NetWorkStateMgr;
import com.zallarix.uploaddata.upload.misc.structure.HashList;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyUploader;

public class CrashBuglyDataPacker extends BuglyPostFileDP {
	static final long serialVersionUID = 10002000L;
	
	private CrashInfo mCrashInfo;
	
    @Override
    public String getTargetAddress() {
        return BuglyConfig.sBuglyCrashHost;
    }
    
    @Override
    public String getTargetAddressSuffix() {
        return null;
    }
    
    /**
     * Static factory and the only way to create an instance, because the constructor is private.
     */
    public static CrashBuglyDataPacker genEvent(CrashInfo crashInfo) {
        return new CrashBuglyDataPacker(crashInfo);
    }

    private CrashBuglyDataPacker(CrashInfo crashInfo) {
        // Reads crashInfo.filePath before anything else, so a null crashInfo fails here.
        super(crashInfo.filePath);
        mCrashInfo = crashInfo;
    }

    /**
     * Joins entries in position order as key:value pairs separated by commas, and only the values
     * pass through shapeMapData. A null or empty list gives "". For example, {inside=1, a=x&y}
     * gives "inside:1,a:x%26y".
     */
    protected String genMap(final HashList<String, String> list) {
        if (list == null || list.size() <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int size = list.size();
        // The flag puts a comma before every entry except the first, so the string has no leading
        // or trailing separator.
        boolean isFirst = true;
        for (int i = 0; i < size; i++) {
            if (!isFirst) {
                sb.append(",");
            } else {
                isFirst = false;
            }
            String tempString = shapeMapData(list.getByPosition(i));
            sb.append(list.getKeyByPosition(i) + ":" + tempString);
        }
        return sb.toString();
    }
	
	/**
	 * Rewrites each '&' as "%26", so "a&b" becomes "a%26b" and cannot be read as a field
	 * separator. Null gives "" rather than the text "null". Other characters, ',' and ':'
	 * included, pass through unchanged.
	 */
	protected String shapeMapData(String orgData) {
		if(orgData == null)
			return "";
		DyLog.i("data before shapeMapData is "+orgData);
		orgData = orgData.replace("&", "%26");
		DyLog.i("data after shapeMapData is "+orgData);
		return orgData;
	}


    @Override
    public String getId() {
        return null;
    }
    
    @Override
    public String build() {
        String imei = DeviceUtil.getIMei(BuglyUploader.getContext());
        HashList<String, String> digiMap = new HashList<String, String>();
        digiMap.putBack("inside", BuglyConfig.sBuglyIsInside ? "1" : "0");
        String digiMapString = genMap(digiMap);
        String runLogDigiData = digiMapString;
        if(!TextUtils.isEmpty(mCrashInfo.crashExtension)){
            runLogDigiData = digiMapString + "," + shapeMapData(mCrashInfo.crashExtension);
        }
        // Arguments alternate key, value. A userId or roleId of 0, which is what genCrashInfo
        // leaves when the file had no such field, falls back to the configured BuglyConfig value.
        return innerBuild("ftime", getTimeStr(),
                "server", BuglyConfig.sLogicServiceId,
                "logname", BuglyConfig.sCrashLogName,
                "log_type", BuglyConfig.sLogType,
                "udid", imei,
                "uid", mCrashInfo.userId != 0 ? mCrashInfo.userId : BuglyConfig.sUserId,
                "role_id", mCrashInfo.roleId != 0 ? mCrashInfo.roleId : BuglyConfig.sRoleId,
				"ip", NetWorkStateMgr.getIpAddress(),
				"engine_version", BuglyConfig.sEngineVer,
				"client_version", Misc.getLocalVersionString(BuglyUploader.getContext()),
				"script_version", BuglyConfig.sScriptVer,
                "download_channel", "",
                "os_version", "Android:" + Build.VERSION.RELEASE,
                "login_platform", 2,
                "device", Build.MODEL,
                "graphics", "",
                "jailbreak", "",
				"storage", mCrashInfo.freeDisk,
				"usestorage", mCrashInfo.usedDisk,
				"usemem", mCrashInfo.appUesdMemory,
				"availablemem", mCrashInfo.freeMemory,
                "net_op", DeviceUtil.getOperatorName(BuglyUploader.getContext()),
                "network_env", getNetworkDesc(BuglyUploader.getContext()),
				"usetime", mCrashInfo.runTime,
				"col_type", mCrashInfo.crashType,
                "stats_col", runLogDigiData
                );
    }
}
