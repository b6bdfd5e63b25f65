/*
 * Uploads a QA report in three dependent steps on the shared worker thread: fetch a token, post
 * the packer's data with it, then zip and send the screen-capture folder. upload queues the whole
 * chain as one task, so the steps run in order with blocking HTTP calls. Each step starts only if
 * the previous reply parsed with ret true. Failures are logged and end the chain; nothing is
 * retried or reported to the caller.
 */
package com.zallarix.uploaddata.upload.uploader;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zallarix.uploaddata.Utils.DyLog;
import com.zallarix.uploaddata.Utils.ZipUtils;
import com.zallarix.uploaddata.upload.datapacker.QADataPacker;
import com.zallarix.uploaddata.upload.misc.OkHttpUtil;
import com.zallarix.uploaddata.upload.misc.SDKConfig;
import com.zallarix.uploaddata.upload.misc.ServerType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QAUploader extends DataUploader {
    /**
     * Path appended to the address prefix for the token request.
     */
    private static final String TOKEN_URL = "get_dy_token";
    private static final String UPLOAD_FILE_URL = "upload_dy_picfiles";
    private static QAUploader sInstance = new QAUploader();

    public static QAUploader getInstance() {
        return sInstance;
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    /**
     * The built-in prefixes end with a slash, so TOKEN_URL and UPLOAD_FILE_URL attach directly.
     */
    @Override
    protected String getBigDataAddressPre() {
        if (SDKConfig.sServerBaseUrl != null) {
            return SDKConfig.sServerBaseUrl;
        }
        if (ServerType.isInner()) {
            return "http://10.17.17.11/";
        } else if (ServerType.isOutTest()) {
            return "http://10.32.17.78:80/";
        }
        return "http://testing-service.example/";
    }

    /**
     * Returns once the task is queued; the lock covers only the queuing, not the network work.
     */
    public synchronized void upload(final QADataPacker dataPacker) {
        sPool.execute(new Runnable() {
            @Override
            public void run() {
                String url = getBigDataAddressPre() + TOKEN_URL;
                DyLog.debug("QAUploader, post, url: " + url);
                HashMap<String, String> params = new HashMap<>();
                // The token request is a POST with no form fields.
                String result = OkHttpUtil.post(url, params);
                DyLog.i("DataUploader, sendPost, result: " + result);
                String token = dealTokenResult(result);
                // A null token ends the chain without sending the report.
                if (token != null) {
                    dataPacker.setToken(token);
                    sendUpload(dataPacker);
                }
            }
        });

    }

    /**
     * Returns token_id only when ret is true; a missing key or an unparsable reply ends in the
     * catch and gives null.
     */
    private String dealTokenResult(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (json.getBoolean("ret")) {
                return json.getString("token_id");
            } else {
                DyLog.w("QA get token error =" + json.getString("info"));
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void sendUpload(QADataPacker packer) {
        final String data = packer.build();
        final String targetAddressSuffix = packer.getTargetAddressSuffix();
        String url = "";
        // An empty or null suffix posts to the prefix itself.
        if (TextUtils.isEmpty(targetAddressSuffix)) {
            url = getBigDataAddressPre();
        } else {
            url = getBigDataAddressPre() + targetAddressSuffix;
        }
        DyLog.debug("DataUploader, post, url: " + url);
        String result = OkHttpUtil.postUrlencoded(url, data);
        DyLog.i("DataUploader, sendPost, result: " + result);
        try {
            // A reply that is not JSON with a boolean ret lands in the catch, and the capture is
            // not sent.
            JSONObject resultJson = new JSONObject(result == null ? "" : result);
            boolean isok = resultJson.getBoolean("ret");
            if (isok) {
                sendCapture(packer.getToken());
            } else {
                DyLog.d("upload error =" + resultJson.getString("info"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendCapture(final String token) {
        final String uploadUrl = getBigDataAddressPre() + UPLOAD_FILE_URL;
        try {
            // The zip is named after the token, so each accepted report gets its own archive
            // beside the capture folder.
            String targetFilePath =
                    Environment.getExternalStorageDirectory() + "/apm/" + token + ".zip";
            ZipUtils.zipFolder(Environment.getExternalStorageDirectory()+ "/apm/QAScreenCapture/",
                    targetFilePath);
            final File zipFile = new File(targetFilePath);
            Map<String, String> param = new HashMap<>();
            param.put("type", "txt");
            // The file list is a one-element ArrayList filled in an initializer block.
            OkHttpUtil.uploadPictureZipFile(uploadUrl, param, new ArrayList<File>() {
                {
                    add(zipFile);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
