/*
 * A static entry point that turns JSON strings from the caller into global settings and forwards
 * them to the crash, upload and APM components. init parses the config into BuglyConfig before
 * starting CrashProxy. updateAccount stores account fields in BuglyConfig and CrashProxy.
 * uploadError wraps a named error in an ErrorBuglyPostDP for BuglyUploader. The APM methods
 * install, refresh and stop monitoring. initApmConfig sets sInitApm, which changes how
 * updateAccount treats a change of user id.
 */
package com.zallarix.buglysdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zallarix.crashsdk.CrashProxy;
import com.zallarix.monitor.core.APMController;
import com.zallarix.monitor.core.APMProxy;
import com.zallarix.monitor.ui.RealTimeClient;
import com.zallarix.upload.CrashUploadMgr;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;
import com.zallarix.uploaddata.upload.uploader.BuglyUploader;

import org.json.JSONException;
import org.json.JSONObject;

public class BuglySDKProxy {
    public static final String TAG = "BuglySDK";

    /**
     * JSON key names: updateAccount reads uid, role_id and crash_extension, and setConfig reads
     * the server, version, host, inside, log name, log type and crash capture keys.
     */
    public static final String KEY_USER_ID = "uid";
    public static final String KEY_LOGIC_SERVICE_ID = "server";
    public static final String KEY_ENGINE_VER = "engine_version";
    public static final String KEY_SCRIPT_VER = "script_version";

    public static final String KEY_CRASH_HOST = "bugly_crash_host";
    public static final String KEY_ERROR_HOST = "bugly_error_host";
    public static final String KEY_IS_INSIDE = "inside";

    public static final String KEY_CRASH_EXTENSION = "crash_extension";
    public static final String KEY_LOG_TYPE = "log_type";
    public static final String KEY_CRASH_LOG_NAME = "logname_crash";
    public static final String KEY_ERROR_LOG_NAME = "logname_error";
    public static final String KEY_IS_AUTO_UPLOAD = "auto_upload";
    public static final String KEY_ROLE_ID = "role_id";
    public static final String KEY_ENABLE_CRASH_CAPTURE = "enable_crash_capture";

    /**
     * Stays false until initApmConfig runs. While false, updateAccount only stores the user id;
     * afterwards it also pushes a changed id to APMProxy.
     */
    public static boolean sInitApm;

    public static void init(Context context, String propertyConfig) {
        setConfig(propertyConfig);
        CrashProxy.init(context, null);
    }

    /**
     * Empty input changes nothing. Malformed JSON leaves role and extension untouched and skips
     * CrashProxy, but uid stays 0, so the user id is still set to 0 below.
     */
    public static void updateAccount(String accountInfo) {
        if (TextUtils.isEmpty(accountInfo)) {
            return;
        }

        int uid = 0;

        try {
            JSONObject json = new JSONObject(accountInfo);
            uid = json.optInt(KEY_USER_ID);
            BuglyConfig.sRoleId = json.optInt(KEY_ROLE_ID);
            BuglyConfig.sCrashExtension = json.optString(KEY_CRASH_EXTENSION);

            CrashProxy.updateAccount(uid, BuglyConfig.sRoleId, BuglyConfig.sCrashExtension);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (sInitApm) {
            if (uid != BuglyConfig.sUserId) {
                // 用户ID变化后，同步更新APM的用户ID
                BuglyConfig.sUserId = uid;
                APMProxy.updateAccout(uid);
            }
        } else {
            BuglyConfig.sUserId = uid;
        }
    }

    public static void setDebug(boolean isDebug) {
        SDKConfig.DEBUG = isDebug;
    }

    public static void crashCapture(boolean enable) {
        CrashProxy.setCrashCapture(enable);
    }

    public static void startHandleCrashReports() {
        CrashUploadMgr.getInstance().uploadCrashLog(SDKConfig.sContext);
    }

    /**
     * Returns quietly when SDKConfig.sIsAutoUpload is false. Unparsable JSON or a missing
     * error_name leaves the name null or empty and throws, while a missing stack_content sends an
     * empty stack.
     */
    public static void uploadError(String errorInfo) throws Exception {
        if (!SDKConfig.sIsAutoUpload) {
            Log.d(TAG, "uploadError is not auto upload");
            return;
        }

        String errorName = null;
        String errorStack = "";
        try {
            JSONObject json = new JSONObject(errorInfo);
            errorName = json.optString("error_name");
            errorStack = json.optString("stack_content");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(errorName)) {
            throw new Exception("miss error_name");
        }

        ErrorInfo info = new ErrorInfo(errorName);
        info.setStack(errorStack);
        ErrorBuglyPostDP dp = ErrorBuglyPostDP.genEvent(info);

        BuglyUploader.getInstance().upload(dp);
    }

    /**
     * sInitApm is set only after APMProxy.install returns.
     */
    public static void initApmConfig(Activity activity, String buglyConfig) {
        APMProxy.openBugly();
        APMProxy.setIsFpsGpu(true);
        APMProxy.install(activity, buglyConfig);
        sInitApm = true;
    }

    /**
     * Stops data collection and the real-time client's refresh, then removes its floating view.
     */
    public static void stopAllMonitor() {
        APMController.stop();
        RealTimeClient.getInstance().stopRefresh();
        RealTimeClient.getInstance().removeFloatView();
    }

    public static void updateApmFrame() {
        APMProxy.updateFrame();
    }

    /**
     * An empty string leaves BuglyConfig untouched. Absent keys become "" or 0; absent log names
     * keep their values.
     */
    private static void setConfig(String string) {
        if (TextUtils.isEmpty(string)) {
            return;
        }

        try {
            // A malformed string throws here, before any field is assigned, so BuglyConfig keeps
            // its previous values.
            JSONObject json = new JSONObject(string);
            BuglyConfig.sLogicServiceId = json.optString(KEY_LOGIC_SERVICE_ID);
            BuglyConfig.sLogType = json.optString(KEY_LOG_TYPE);
            BuglyConfig.sCrashLogName = json.optString(KEY_CRASH_LOG_NAME, BuglyConfig.sCrashLogName);
            BuglyConfig.sErrorLogName = json.optString(KEY_ERROR_LOG_NAME, BuglyConfig.sErrorLogName);

            BuglyConfig.sEngineVer = json.optString(KEY_ENGINE_VER);
            BuglyConfig.sScriptVer = json.optString(KEY_SCRIPT_VER);

            BuglyConfig.sBuglyCrashHost = json.optString(KEY_CRASH_HOST);
            BuglyConfig.sBuglyErrorHost = json.optString(KEY_ERROR_HOST);
            // inside is true only for the value 1, so an absent key or a value such as 2 gives
            // false. Crash capture below defaults to 1, so it is enabled when its key is absent.
            BuglyConfig.sBuglyIsInside = json.optInt(KEY_IS_INSIDE) == 1;

            BuglyConfig.sIsCaptureCrash = json.optInt(KEY_ENABLE_CRASH_CAPTURE, 1) == 1;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getSDKVersion() {
        return "2.4";
    }
}
