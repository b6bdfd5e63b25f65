/*
 * Builds an unsigned, URL-encoded query string from name/value pairs and holds a token that starts
 * empty. innerBuild merges the passed pairs with the stat list, sorts them by key and joins them
 * as k=v with &, with no leading question mark and no signature.
 */
package com.zallarix.uploaddata.upload.datapacker;

import com.zallarix.uploaddata.upload.misc.structure.HashList;
import com.zallarix.uploaddata.upload.misc.structure.OnHashListSortByKey;

import java.net.URLEncoder;

public abstract class QADataPacker extends DataPacker {
    protected String mToken;
    protected String picturePath;
    public QADataPacker() {
        mToken = "";
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Spaces become underscores before encoding, so "x y" is sent as x_y.
     */
    @Override
    protected String shapeData(Object data) {
        if (data == null) {
            return "";
        }
        String value = data.toString();
        if (value == null) {
            return "";
        }
        else {
            return value.replace(" ", "_");
        }
    }


    /**
     * Requires alternating names and values; an odd count throws ArrayIndexOutOfBoundsException.
     * For example, ("b","2","a","1") gives a=1&b=2.
     */
    protected String innerBuild(Object... params) {
        String[] strParams = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            strParams[i] = shapeData(params[i]);
        }

        HashList<String, String> list = new HashList<String, String>();
        for (int i = 0; i < strParams.length; i+=2) {
            list.putBack(strParams[i], strParams[i + 1]);
        }

        for (int i = 0; i < mStatList.size(); i++) {
            list.putBack(mStatList.getKeyByPosition(i), mStatList.getByPosition(i));
        }

        list.sortListByKey(new OnHashListSortByKey<String>() {

            @Override
            public int compare(String key1, String key2) {
                return key1.compareTo(key2);
            }
        });


        String result = "";
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                result += "&";
            }
            String key = list.getKeyByPosition(i);
            String value = list.getByPosition(i);
            try {
                // Only values are encoded; if encoding fails, the raw value is kept.
                value = URLEncoder.encode(value, "utf-8");
            } catch (Exception e) {

            }
            result += key + "=" + value;

        }
        return result;
    }
}
