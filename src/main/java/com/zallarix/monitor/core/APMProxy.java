/*
 * Static facade over APMController for the host app. Most methods forward directly, and the
 * install variants combine stop, init and start in a fixed order. Stopping first lets a reinstall
 * really restart, because forceStart does nothing while monitoring is already running. installQA
 * runs from a local config with the debug UI, while installAuto enables the Bugly bit and passes
 * an empty config.
 */
package com.zallarix.monitor.core;

import android.app.Activity;
import android.content.Intent;

import com.zallarix.monitor.ui.RealTimeClient;
import com.zallarix.monitor.uploadlog.screencapture.ScreenCaptureUtil;
import com.zallarix.uploaddata.upload.misc.SDKConfig;

public class APMProxy {

    public static void init(Activity activity) {
        APMController.init(activity);
    }

    /**
     * Starts again with the settings of the last config ("" parses to nothing, as in installAuto).
     */
    public static void start() {
        start("");
    }

    public static void start(String config) {
        APMController.start(config);
    }

    public static void install(Activity activity,String config) {
        // stop comes first so the later forceStart is not skipped by the running flag; init must
        // then precede start so the managers have a context.
        stop();
        init(activity);
        start(config);
    }

    public static void installQA(Activity activity) {
        stop();
        openQA();
        setIsFpsGpu(true);
        init(activity);
        // cancel_request_gray_config 1 skips the server. local_monitor_config is an object, which
        // optString turns into its JSON text, so startReal starts with {"enable":1}. The string
        // "1" for is_debug is read as 1 by optInt, which turns on the float UI.
        String config = "{\n" +
                "    \"cancel_request_gray_config\": 1, \n" +
                "    \"local_monitor_config\": {\"enable\":1}, \n" +
                "    \"is_debug\": \"1\" \n" +
                "}";
        APMController.start(config);
        RealTimeClient.getInstance().drawRed();
    }

    public static void installAuto(Activity activity) {
        openBugly();
        // 自动，不需要SHOW_FLOAT_UI
        SDKConfig.SHOW_FLOAT_UI = false;
        // The empty config fails to parse in initConfig, so SHOW_FLOAT_UI stays false as set above
        // and the gray flags keep their earlier values.
        install(activity, "");
    }

    public static void forceStartDefault() {
        APMController.forceStart("{}");
    }

    public static void forceStart(String config) {
        APMController.forceStart(config);
    }

    public static void stop() {
        APMController.stop();
    }

    public static void setIsFpsGpu(boolean isFpsGpu) {
        APMController.setIsFpsGpu(isFpsGpu);
    }

    public static void updateFrame() {
        APMController.updateFrame();
    }

    public static void openQA() {
        APMController.openQA();
    }

    public static void openBugly() {
        APMController.openBugly();
    }

    public static String getSDKVersion() {
        return "2.4";
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ScreenCaptureUtil.onActivityResult(requestCode, resultCode, data);
    }

    public static void updateAccout(int id) {
        APMController.updateAccount(id);
    }
}
