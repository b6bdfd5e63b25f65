/*
 * Packs POST data as JSON. innerBuild joins shaped parameters with tabs into a body string next to
 * an empty header object. genMap renders key/value lists as comma-separated key:value pairs, and
 * build wraps the subclass's getContent result in a one-element JSON array.
 */
package com.zallarix.uploaddata.upload.datapacker;

import android.text.TextUtils;

import com.zallarix.uploaddata.Utils.DyLog;
import com.zallarix.uploaddata.upload.misc.structure.HashList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * post 上传打包方式
 * 上传数据打包需要操作顺序
 * 1.shapeData() 数据加工处理
 * 2.innerBuild() 组装打包数据
 * 3.genMap() 需要按照参数顺序拼接map(特殊上传参数时使用)
 * 4.build() 将getContent()的内容组装成json数组
 */
public abstract class BuglyPostDP extends DataPacker {


    protected BuglyPostDP() {
        mMethod = POST;
    }

    private static final String SALT_KEY = "YOUR_SALT_KEY";
    private static final String DES_KEY = "YOUR_DES_KEY";

    public abstract JSONObject getContent();

    /**
     * Always reports POST, whatever mMethod holds.
     */
    @Override
    public int getMethod() {
        return POST;
    }

    protected String genMap(HashList<String, String> map) {
        return genMap(map, true);
    }

    /**
     * Returns an empty string for a null or empty map. With shape true, entries a="x:y" and b="1"
     * give a:x%3ay,b:1. Keys are never escaped.
     */
    protected String genMap(HashList<String, String> map, boolean shape) {
        if (map == null || map.size() <= 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        String value = "";
        boolean isFirst = true;

        for (int i = 0; i < map.size(); i++) {
            if (isFirst) {
                isFirst = false;
            }
            else {
                builder.append(",");
            }
            value = map.getByPosition(i);
            if (shape) {
                value = shapeMapData(value);
            }
            builder.append(map.getKeyByPosition(i) + ":" + value);
        }

        return builder.toString();
    }


    @Override
    public String build() {
        JSONObject content = getContent();

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(content);

        return jsonArray.toString();
    }


    /**
     * Escapes the characters genMap uses as separators, plus & and the tab and newline characters.
     * Tab and newline become %5ct and %5cn, a percent-escaped backslash followed by t or n.
     */
    protected String shapeMapData(String data) {
        if (data == null) {
            return "";
        }

        data = data.replace(":", "%3a");
        data = data.replace(",", "%2c");
        data = data.replace("&", "%26");
        data = data.replace("\t", "%5ct");
        data = data.replace("\n", "%5cn");

        return data;
    }


    /**
     * Uses DataPacker.shapeData, so spaces are kept and null becomes an empty field; for example
     * ("a", null, 3) gives a, tab, tab, 3 as the body. JSON errors are logged, and the partly
     * filled object is returned.
     */
    protected JSONObject innerBuild(Object... params) {
        String[] strParams = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            strParams[i] = shapeData(params[i]);
        }

        String data = TextUtils.join("\t", strParams);


        JSONObject jsonObj = new JSONObject();
        try {
            DyLog.debug("BigDataPacker, innerBuild, data: " + data);

            jsonObj.put("header", new JSONObject());
            jsonObj.put("body", data);
        }
        catch (Exception e) {
            DyLog.e("fail to build big data, error: " + e.getMessage());
        }

        return jsonObj;
    }


}
