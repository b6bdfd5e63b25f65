/*
 * Builds a signed GET query string from name/value pairs. Stats added through innerAddStat or
 * innerAddStats are merged with the pairs passed to innerBuild, so they must be added before it
 * runs. The merged list is sorted by key and signed with a salted MD5 of its non-empty entries,
 * then written out as ?k=v&... with URL-encoded values.
 */
package com.zallarix.uploaddata.upload.datapacker;

import android.text.TextUtils;

import com.zallarix.uploaddata.upload.misc.CollectionUtil;
import com.zallarix.uploaddata.upload.misc.cipher.CCMD5;
import com.zallarix.uploaddata.upload.misc.structure.HashList;
import com.zallarix.uploaddata.upload.misc.structure.OnHashListSortByKey;

import java.net.URLEncoder;

/**
 * get 上传打包方式
 * 数据打包需要操作顺序
 * 1.shapeData() 数据加工处理
 * 2.innerBuild() 保存统数据
 * 3.build() 组装上传必要参数，生成上传地址
 */
public abstract class BuglyGetDP extends DataPacker {
    private static final String SALT_KEY = "YOUR_SIGN_SALT";

    protected BuglyGetDP() {
        mMethod = GET;
    }

    /**
     * Stores the value after shapeData, so spaces become underscores and null becomes an empty
     * string.
     */
    protected BuglyGetDP innerAddStat(String name, Object value) {
        mStatList.putBack(name, shapeData(value));
        return this;
    }
    //name1,value1,name2,value2,name3,value3...
    protected BuglyGetDP innerAddStats(Object... params) {
        // An empty array or an odd count adds nothing, not even the complete pairs.
        if (CollectionUtil.isEmpty(params) || params.length % 2 != 0) {
            return this;
        }
        String key;
        Object value;
        for (int i = 0; i < params.length; i+=2) {
            key = shapeData(params[i]);
            value = params[i + 1];
            innerAddStat(key, value);
        }
        return this;
    }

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
     * Expects alternating names and values. With an odd count, strParams[i + 1] runs past the end
     * and throws ArrayIndexOutOfBoundsException.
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

        // Entries with empty values are left out of the signature but still appear in the query as
        // key=. For example, a=1 and b="x y" give a1bx_y, which is then hashed as MD5 of salt +
        // a1bx_y + salt.
        String codeStr = "";
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.isEmpty(list.getByPosition(i))) {
                continue;
            }
            codeStr = codeStr + list.getKeyByPosition(i) + list.getByPosition(i);
        }
        codeStr = SALT_KEY + codeStr + SALT_KEY;
        codeStr = CCMD5.md5(codeStr);

        // Added after sorting and signing, so the signature does not cover itself.
        list.putBack("signature", shapeData(codeStr));

        String result = "?";
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                result += "&";
            }
            String key = list.getKeyByPosition(i);
            String value = list.getByPosition(i);
            try {
                // Only values are encoded and keys are emitted as shaped. If encoding fails, the
                // raw value is kept.
                value = URLEncoder.encode(value, "utf-8");
            } catch (Exception e) {

            }
            result += key + "=" + value;
        }
        return result;
    }
}
