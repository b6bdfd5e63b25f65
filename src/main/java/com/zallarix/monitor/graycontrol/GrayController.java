package com.zallarix.monitor.graycontrol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zallarix.monitor.core.APMController;
import com.zallarix.monitor.core.util.Log;
import com.zallarix.monitor.core.util.SharedPreferenceHelper;
import com.zallarix.uploaddata.upload.misc.ServerType;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the gray-config server whether and how to monitor. The request runs on its own thread (the
 * server is slow to answer or away); the answer is handed to the callback on the main thread. An
 * enabled monitor config in the answer ({"Result":1,"RetValue":{"ConfigJson":{"enable":1,...}}})
 * is kept per user, and getCheckResult gives it back when a later start does not ask the server.
 */
public class GrayController {
    private static final String KEY_PREFIX = "gray_config_";
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Tries up to retryTimes times while the servers give no answer; then onFail.
     */
    public static void getConfigJson(final String configJson, final HttpClient.ICheckPermissionCallback callback,
                                      final int retryTimes) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new HttpClient();
                client.initCheck(ServerType.isInner());
                final String[] answer = new String[1];
                HttpClient.ICheckPermissionCallback keep = new HttpClient.ICheckPermissionCallback() {
                    @Override
                    public void onSuccess(String success) {
                        answer[0] = success;
                    }

                    @Override
                    public void onFail() {
                    }
                };
                for (int i = 0; i < Math.max(1, retryTimes) && answer[0] == null; i++) {
                    Log.d("gray request " + (i + 1));
                    client.checkUploadPermission(configJson, keep);
                }
                final String result = answer[0];
                if (result != null) {
                    saveCheckResult(userOf(configJson), result);
                }
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFail();
                        }
                    }
                });
            }
        }, "apm-gray").start();
    }

    /**
     * The monitor config last given for this user, or null.
     */
    public static String getCheckResult(String userId) {
        Context context = APMController.getContext();
        if (context == null) {
            return null;
        }
        return SharedPreferenceHelper.getInstance(context).getString(KEY_PREFIX + userId);
    }

    private static void saveCheckResult(String userId, String response) {
        Context context = APMController.getContext();
        try {
            JSONObject json = new JSONObject(response);
            JSONObject config = json.optJSONObject("RetValue") == null ? null
                    : json.optJSONObject("RetValue").optJSONObject("ConfigJson");
            if (context != null && json.optInt("Result") == 1 && config != null && config.optInt("enable") == 1) {
                SharedPreferenceHelper.getInstance(context).putString(KEY_PREFIX + userId, config.toString());
            }
        } catch (JSONException e) {
            Log.e("gray answer is no json");
        }
    }

    private static String userOf(String configJson) {
        try {
            String id = new JSONObject(configJson).optString("zm_id");
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
        } catch (JSONException | NullPointerException e) {
            // no config: the current user
        }
        return String.valueOf(BuglyConfig.sUserId);
    }
}
