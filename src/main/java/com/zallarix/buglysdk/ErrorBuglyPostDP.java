/*
 * Packs one ErrorInfo into a BuglyPostDP for BuglyUploader. The id joins a tag with the creation
 * time, the target is BuglyConfig.sBuglyErrorHost, and getContent builds the payload only when
 * called. The payload is two HashList maps serialized by genMap: an extension map of version,
 * device and error fields, and a content map of ErrorInfo statistics. Both go to innerBuild
 * together with BuglyConfig account and service values.
 */
package com.zallarix.buglysdk;

import android.os.Build;

import com.zallarix.uploaddata.upload.datapacker.BuglyPostDP;
import com.zallarix.uploaddata.upload.misc.DeviceUtil;
import com.zallarix.uploaddata.upload.misc.Misc;
import com.zallarix.uploaddata.upload.misc.NetWorkStateMgr;
import com.zallarix.uploaddata.upload.misc.structure.HashList;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyUploader;

import org.json.JSONObject;

public class ErrorBuglyPostDP extends BuglyPostDP {

    private final ErrorInfo mErrorInfo;
    private static String TAG = "BuglyError";
    /**
     * Creation time in milliseconds, so two events made in the same millisecond get the same
     * getId.
     */
    private final long TIME_TAG;

    static final long serialVersionUID = 10001000L;

    public static ErrorBuglyPostDP genEvent(ErrorInfo errorInfo) {
        return new ErrorBuglyPostDP(errorInfo);
    }

    /**
     * Private, so instances come only from genEvent.
     */
    private ErrorBuglyPostDP(ErrorInfo errorInfo) {
        this.mErrorInfo = errorInfo;
        TIME_TAG = System.currentTimeMillis();
    }


    @Override
    public String getId() {
        return TAG + "-" + TIME_TAG;
    }

    @Override
    public String getTargetAddress() {
        // Once setConfig has run, this is empty if bugly_error_host was absent from the config.
        return BuglyConfig.sBuglyErrorHost;
    }

    @Override
    public String getTargetAddressSuffix() {
        return null;
    }

    /**
     * BuglyConfig values are read at call time, not when the event was created, so config or
     * account updates made in between appear in the payload.
     */
    @Override
    public JSONObject getContent() {
        String deviceId = DeviceUtil.getIMei(BuglyUploader.getContext());

        HashList map = new HashList();

        // extension
        map.putBack("engine_version", BuglyConfig.sEngineVer);
        map.putBack("client_version", Misc.getLocalVersionString(BuglyUploader.getContext()));
        map.putBack("script_version", BuglyConfig.sScriptVer);
        map.putBack("download_channel", "");
        map.putBack("os_version", "Android:" + Build.VERSION.RELEASE);
        map.putBack("login_platform", "2");
        map.putBack("net_op", DeviceUtil.getOperatorName(BuglyUploader.getContext()));
        map.putBack("error_name", mErrorInfo.mErrorName);
        map.putBack("stack_content", mErrorInfo.mStack);
        map.putBack("device", Build.MODEL);
        map.putBack("jailbreak", "");
        map.putBack("network_env", String.valueOf(getNetworkDesc(BuglyUploader.getContext())));

        // The same HashList is emptied and reused for the content map once its extension string
        // has been taken.
        String extension = genMap(map);

        // content map
        map.removeAll();

        // get statistics data
        map.putBack("usetime", String.valueOf(mErrorInfo.runTime));
        map.putBack("storage", String.valueOf(mErrorInfo.freeDisk));
        map.putBack("usestorage", String.valueOf(mErrorInfo.usedDisk));
        map.putBack("usemem", String.valueOf(mErrorInfo.appUesdMemory));
        map.putBack("availablemem", String.valueOf(mErrorInfo.freeMemory));

        String content = genMap(map);

        return innerBuild(
                getTimeStr(),
                BuglyConfig.sLogicServiceId,
                BuglyConfig.sErrorLogName,
                BuglyConfig.sLogType,
                deviceId,
                BuglyConfig.sUserId,
                BuglyConfig.sRoleId,
                NetWorkStateMgr.getIpAddress(),
                extension, content);
    }
}
