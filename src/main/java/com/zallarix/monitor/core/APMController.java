/*
 * Coordinates the monitoring life cycle. init passes the application context to the collector,
 * monitor and upload-log managers and to SDKConfig, so it must run before start. start adds device
 * fields to the caller's JSON config. It then either starts from a local or cached config or asks
 * GrayController for a remote config and starts only on a positive reply. forceStart and stop
 * switch MonitorManager and CollectorManager together under one isRunning flag, so repeated calls
 * do nothing. The upload-way bitmask, the gray-request flag and the local config live in static
 * fields shared by every caller.
 */
package com.zallarix.monitor.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zallarix.monitor.core.collector.CollectorManager;
import com.zallarix.monitor.core.collector.FpsSampler;
import com.zallarix.monitor.core.monitor.MonitorManager;
import com.zallarix.monitor.core.util.Log;
import com.zallarix.monitor.core.util.Rom;
import com.zallarix.monitor.graycontrol.GrayController;
import com.zallarix.monitor.graycontrol.HttpClient;
import com.zallarix.monitor.uploadlog.UploadLogMgr;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.misc.ServerType;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class APMController {

    public static final int CHECK_PERMISSION = 1;

    // 上传到bugly
    public static final int UPLOAD_BUGLY = 1;
    // 上传到QA平台
    public static final int UPLOAD_QA = 16;
    // 上传到后台日志平台
    public static final int UPLOAD_LOG_PLAFORM = 256;


    private static Context sContext;//context
    private static Activity sAct; //activity
    /**
     * Filled by initConfig from local_monitor_config; when not empty, startReal prefers it over
     * the cached gray result.
     */
    private static String sLocalConfig;
    public static boolean isFpsGpu = false; //是否显示gpu帧率
    public static String sGrayAddress; // config灰度管理后台地址
    /**
     * Bitmask of the UPLOAD_* flags, each a separate bit (1, 16, 256): openBugly then openQA gives
     * 17, and isSupportQA tests 17 & 16 = 16, which is non-zero.
     */
    public static int sUploadWay = 0;
    public static long gpuTid;
    /**
     * Set by initConfig when cancel_request_gray_config is 1; startReal then skips the remote gray
     * request.
     */
    public static boolean sCancelRequestGray = false;

    public static Context getContext() {
        return sContext;
    }

    public static void init(Activity activity) {
        sAct = activity;
        init(activity.getApplicationContext());
    }

    public static void init(Context context) {
        // Stores the application context, not the one passed in, so an Activity given here is not
        // held by this field.
        sContext = context.getApplicationContext();
        // The upload cache (the menu's block list) finds its folder through SDKConfig.sContext.
        SDKConfig.sContext = sContext;
        CollectorManager.getInstance().setContext(sContext);
        MonitorManager.getInstance().setContext(sContext);
        UploadLogMgr.getInstance().init(sContext);
    }

    /**
     * Always returns true; while already running the new config is ignored, so a different config
     * only takes effect after stop.
     */
    public static boolean forceStart(String config) {//强制开关
        Log.debug("start params ="+config);
        if (isRunning) {
            return true;
        }
        MonitorManager.startMonitors(config);
        CollectorManager.startCollect();
        isRunning = true;
        return true;
    }

    public static boolean stop() {//停止监控
        if (!isRunning) {
            return true;
        }
        // Stops monitors before collectors, the reverse of forceStart, and clears isRunning so the
        // next forceStart runs in full.
        MonitorManager.stopAllMonitors();
        CollectorManager.stopCollect();
        isRunning = false;
        return true;
    }

    private static boolean isRunning = false;//是否开启监控

    public static void start(String config) {//开启监控
        // initConfig must come first because it sets sCancelRequestGray and sLocalConfig, which
        // startReal reads.
        config = initConfig(config);
        startReal(config);
    }

    private static void startReal(String config) {
        if (sCancelRequestGray) {
            if (!TextUtils.isEmpty(sLocalConfig)) {
                Log.d("startReal using local config : " + sLocalConfig);
                forceStart(sLocalConfig);
            } else {
                // 使用sp缓存的数据
                Log.d("startReal using history config");
                // The cache is keyed by the current BuglyConfig.sUserId, so after updateAccount it
                // looks up the new user's result; if nothing is cached, monitoring stays off.
                String historyConfig = GrayController.getCheckResult(String.valueOf(BuglyConfig.sUserId));
                if (TextUtils.isEmpty(historyConfig)) {
                    Log.e("get empty historyConfig?!");
                } else {
                    forceStart(historyConfig);
                }
            }
        } else {
            // 请求灰度配置
            APMController.requestGray(config);
        }
    }

    // 带着config，去请求灰度配置
    public static void requestGray(String config) {
        Log.d("requestGray");
        // The reply may come later; if monitoring was started meanwhile, forceStart's isRunning
        // check makes the reply a no-op.
        GrayController.getConfigJson(config, new HttpClient.ICheckPermissionCallback() {
            @Override
            public void onSuccess(String responseinfo) {
                // 测试包，给用户模拟一份默认灰度配置
                if (ServerType.isInner()) {
                    // On inner-server builds the response is ignored and this built-in config is
                    // used instead.
                    APMController.forceStart("{\n" +
                            "            \"monitor_interval\": 1, \n" +
                            "            \"monitor_times\": 3600, \n" +
                            "            \"monitor_options\": 127, \n" +
                            "            \"enable\": 1, \n" +
                            "            \"monitor_pre_confi\": [\n" +
                            "                {\n" +
                            "                    \"condition\": \">\", \n" +
                            "                    \"threshold\": 100, \n" +
                            "                    \"option\": 2\n" +
                            "                }, \n" +
                            "                {\n" +
                            "                    \"condition\": \">\", \n" +
                            "                    \"threshold\": 15, \n" +
                            "                    \"option\": 1\n" +
                            "                }\n" +
                            "            ], \n" +
                            "            \"upload_interval\": 20\n" +
                            "        }");
                } else {
                    try {
                        JSONObject json = new JSONObject(responseinfo);
                        // Only Result == 1 with RetValue.ConfigJson.enable == 1 starts monitoring;
                        // a missing Result reads as 0 and counts as refusal, while a missing
                        // RetValue or ConfigJson throws and is logged as bad JSON.
                        int errNum = json.optInt("Result");
                        if (errNum == 1) {
                            // 使用网络返回的配置
                            JSONObject retValue = json.getJSONObject("RetValue");
                            JSONObject configJson = retValue.getJSONObject("ConfigJson");

                            int enable = configJson.optInt("enable");
                            if (enable == 1) {
                                APMController.forceStart(configJson.toString());
                            } else {
                                Log.d("getConfigJson json enable false");
                            }
                        } else {
                            // 远程返回false，不进行操作
                            Log.e("getConfigJson json Result false");
                        }
                    } catch (JSONException e) {
                        Log.e("getConfigJson bad json");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail() {
                Log.e("getConfigJson fail, no start");
            }
        }, 3);
    }

    /**
     * Parses the caller's JSON, copies game and debug settings into static fields, and adds
     * system_version, device, zm_id and device_model. If parsing fails, as for "", the exception
     * comes before any field is written, so earlier flags stay and the string is returned
     * unchanged.
     */
    private static String initConfig(String config) {
        String model = android.os.Build.MODEL; // 手机型号
        String manufacturer;
        String name = Rom.getName();
        // Any Rom.getName value other than the five listed maps to "others".
        switch (name) {
            case "OPPO":
                manufacturer = "oppo";
                break;
            case "VIVO":
                manufacturer = "vivo";
                break;
            case "MIUI":
                manufacturer = "xiaomi";
                break;
            case "FLYME":
                manufacturer = "meizu";
                break;
            case "EMUI":
                manufacturer = "huawei";
                break;
            default:
                manufacturer = "others";
                break;
        }
        try {
            JSONObject json = new JSONObject(config);
            BuglyConfig.sGameId = json.optInt("game_id");
            BuglyConfig.sGameVersion = json.optString("game_version");
            SDKConfig.SHOW_FLOAT_UI = json.optInt("is_debug") == 1;
            // is_debug both shows the float UI and sets the QA upload bit; openQA only adds the
            // bit and nothing here clears it.
            if (json.optInt("is_debug") == 1) {
                APMController.openQA();
            }

            APMController.sCancelRequestGray = json.optInt("cancel_request_gray_config") == 1;
            // optString yields "" when the key is absent, so startReal falls back to the cached
            // result; an object value is turned into its JSON text.
            sLocalConfig = json.optString("local_monitor_config");
            APMController.sGrayAddress = json.optString("gray_config_host_address");

            json.put("system_version", Build.VERSION.RELEASE);
            json.put("device", model);
            json.put("zm_id", BuglyConfig.sUserId);
            json.put("device_model", manufacturer);
            config = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.debug("init config ="+config);
        return config;
    }

    public static void updateAccount(int id) {
        // Stopping first keeps forceStart inside startReal from being skipped by isRunning.
        // genConfig sets the new user id before startReal reads it. initConfig is not rerun, so
        // the gray flags from the last start still apply.
        stop();
        String config = genConfig(id);
        startReal(config);
    }

    /**
     * Builds a fresh config from the stored game id and version plus device fields; keys from the
     * caller's original config that are not listed here are dropped.
     */
    private static String genConfig(int userId) {
        String ret = null;
        BuglyConfig.sUserId = userId;
        String model = android.os.Build.MODEL; // 手机型号
        String manufacturer;
        String name = Rom.getName();
        switch (name) {
            case "OPPO":
                manufacturer = "oppo";
                break;
            case "VIVO":
                manufacturer = "vivo";
                break;
            case "MIUI":
                manufacturer = "xiaomi";
                break;
            case "FLYME":
                manufacturer = "meizu";
                break;
            case "EMUI":
                manufacturer = "huawei";
                break;
            default:
                manufacturer = "others";
                break;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("game_id", BuglyConfig.sGameId);
            json.put("game_version", BuglyConfig.sGameVersion);
            json.put("zm_id", userId);
            json.put("system_version", Build.VERSION.RELEASE);
            json.put("device", model);
            json.put("device_model", manufacturer);
            ret = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.debug("genConfig ="+ret);
        return ret;
    }

    public static Activity getActivity() {
        return sAct;
    }

    public static void updateFrame() {//更新帧时间
        // Each call records one frame at the current wall-clock time in milliseconds.
        long ts = System.currentTimeMillis();
        FpsSampler.getInstance().onCollectFrame(ts);
    }

    public static void setIsFpsGpu(boolean fpsGpu) {//设置是否获取gpu fps
        isFpsGpu = fpsGpu;
    }

    public static void openQA() {
        sUploadWay |= UPLOAD_QA;
    }

    public static void openBugly() {
        sUploadWay |= UPLOAD_BUGLY;
    }

    public static boolean isSupportQA() {
        return (sUploadWay & UPLOAD_QA) != 0;
    }

    public static boolean isSupportBugly() {
        return (sUploadWay & UPLOAD_BUGLY) != 0;
    }
}
