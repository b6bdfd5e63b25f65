/*
 * Turns one JSON object of QA test results into an upload request body. The constructor keeps the
 * object, sets the inherited mMethod and picturePath, and names the screenshot after the record's
 * upload time, which getId also returns as the id. build copies each known field by its key, adds
 * the inherited token, and passes the key/value pairs to innerBuild.
 */
package com.zallarix.monitor.uploadlog;

import android.os.Environment;

import com.zallarix.uploaddata.upload.datapacker.QADataPacker;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalQADataPacker extends QADataPacker {
    /**
     * Each key both reads a field from mData and names it in the built output.
     */
    static final String KEY_ENGINE_VERSION = "engine_version";
    static final String KEY_PACKAGE_VERSION = "package_version";
    static final String KEY_SCRIPT_VERSION = "script_version";
    static final String KEY_TOKEN_ID = "token_id";
    static final String KEY_DEVICE_INFO = "deviceinfo";
    static final String KEY_UPLOAD_TIME = "uploadtime";
    static final String KEY_CONTENT = "content";
    static final String KEY_SUM_TIME = "sumtime";
    static final String KEY_APP_NAME = "appname";
    static final String KEY_APP_VERSION = "appversion";
    static final String KEY_DEVICE_IDENTIFIER = "device_identifier";
    static final String KEY_SCENE = "scene";
    static final String KEY_GROUP_KEY = "group_key";
    static final String KEY_TEST_TAG = "test_tag";
    static final String KEY_IS_COMPETING = "is_competing";
    static final String KEY_BHAS_PIC = "bhas_pic";
    private JSONObject mData;

    public NormalQADataPacker(JSONObject data) {
        mData = data;
        mMethod = 1;
        // optInt yields 0 when uploadtime is missing, so uploadtime 42 maps to
        // .../apm/QAScreenCapture/42.jpg and a missing one maps to .../0.jpg; mData must be
        // non-null here.
        picturePath = Environment.getExternalStorageDirectory() + "/apm/QAScreenCapture/" + mData.optInt(KEY_UPLOAD_TIME) + ".jpg";
    }

    @Override
    public String getId() {
        try {
            // A numeric uploadtime comes back as text, so 42 becomes "42"; if the key is missing,
            // the exception is printed and null is returned.
            return mData.getString(KEY_UPLOAD_TIME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String build() {
        // Missing string fields become empty strings and missing int fields become 0, but content
        // must be a JSON array: if it is absent, optJSONArray returns null and toString throws
        // NullPointerException.
        return innerBuild(
                KEY_ENGINE_VERSION, mData.optString(KEY_ENGINE_VERSION),
                KEY_PACKAGE_VERSION, mData.optString(KEY_PACKAGE_VERSION),
                KEY_SCRIPT_VERSION, mData.optString(KEY_SCRIPT_VERSION),
                KEY_TOKEN_ID, mToken,
                KEY_DEVICE_INFO, mData.optString(KEY_DEVICE_INFO),
                KEY_UPLOAD_TIME, mData.optInt(KEY_UPLOAD_TIME),
                KEY_SUM_TIME, mData.optInt(KEY_SUM_TIME),
                KEY_APP_NAME, mData.optString(KEY_APP_NAME),
                KEY_APP_VERSION, mData.optString(KEY_APP_VERSION),
                KEY_DEVICE_IDENTIFIER, mData.optString(KEY_DEVICE_IDENTIFIER),
                KEY_SCENE, mData.optString(KEY_SCENE),
                KEY_GROUP_KEY, mData.optString(KEY_GROUP_KEY),
                KEY_TEST_TAG, mData.optString(KEY_TEST_TAG),
                KEY_IS_COMPETING, mData.optInt(KEY_IS_COMPETING),
                KEY_BHAS_PIC, mData.optInt(KEY_BHAS_PIC),
                KEY_CONTENT, mData.optJSONArray(KEY_CONTENT).toString()
        );
    }

    @Override
    public String getTargetAddress() {
        return null;
    }

    @Override
    public String getTargetAddressSuffix() {
        return "upload_dy_info";
    }
}
