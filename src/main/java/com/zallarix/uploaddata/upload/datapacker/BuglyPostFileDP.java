/*
 * Packs a file upload: the constructor records the file path that getFilePath returns. innerBuild
 * joins the passed parameters and then the stats as name=value with '|' in insertion order,
 * without sorting, and percent-encodes the whole string as the single key query value.
 */
package com.zallarix.uploaddata.upload.datapacker;

import android.net.Uri;
import android.text.TextUtils;

import com.zallarix.uploaddata.upload.misc.CollectionUtil;
import com.zallarix.uploaddata.upload.misc.structure.HashList;

/**
 * postFile 上传打包方式
 * 数据打包需要操作顺序
 * 1.shapeData() 数据加工处理
 * 2.innerBuild() 组装打包数据
 * 3.build() 组装上传必要参数，生成上传地址
 */
public abstract class BuglyPostFileDP extends DataPacker {

    private String mFilePath;

    protected BuglyPostFileDP(String filePath) {
        mMethod = POST;
        mFilePath = filePath;
    }

    /**
     * Private, so subclasses can add stats only in pairs through innerAddStats.
     */
    private BuglyPostFileDP innerAddStat(String name, Object value) {
        mStatList.putBack(name, shapeData(value));
        return this;
    }
    //name1,value1,name2,value2,name3,value3...
    protected BuglyPostFileDP innerAddStats(Object... params) {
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

    /**
     * Unlike the GET packer, this keeps spaces; Uri.encode later escapes them.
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
            return value;
        }
    }

    /**
     * Expects an even number of arguments; with an odd count, strParams[i + 1] is out of range and
     * throws.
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

        String codeStr = "";
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.isEmpty(list.getByPosition(i))) {
                continue;
            }
            codeStr += list.getKeyByPosition(i) + list.getByPosition(i);
        }

        // For example, a passed pair a=1 and a stat b=2 give a=1|b=2, which is encoded to
        // ?key=a%3D1%7Cb%3D2.
        String key = "";
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                key += "|";
            }
            key += list.getKeyByPosition(i) + "=" + list.getByPosition(i);
        }

        // Uri.encode keeps unreserved characters and those listed in its second argument, so '=',
        // '|' and spaces are percent-escaped.
        key =  Uri.encode(key, "utf-8");

        return "?" + "key="+key;
    }

    public String getFilePath(){
        return mFilePath;
    }


}
