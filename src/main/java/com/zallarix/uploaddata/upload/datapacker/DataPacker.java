/*
 * Base class for upload packers. It records the HTTP method (GET or POST, -1 until a subclass sets
 * it), an ordered name/value stat list that subclasses fill and merge when building, and an
 * optional result callback. It also provides helpers for a timestamp string and a network type
 * code. Subclasses supply the id, target address and suffix, and the payload returned by build.
 */
package com.zallarix.uploaddata.upload.datapacker;

import android.content.Context;

import com.zallarix.uploaddata.upload.misc.NetWorkStateMgr;
import com.zallarix.uploaddata.upload.misc.structure.HashList;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 此抽象类作用主要是让继承类实现各自的功能
 *
 * mStatList数据存储格式统一 <name, value>
 */
public abstract class DataPacker implements Serializable {

    public static final int GET = 0;
    public static final int POST = 1;
    /**
     * Kept fixed so serialized packers stay readable; changing it makes data serialized earlier
     * fail with InvalidClassException.
     */
    private static final long serialVersionUID = 10080;

    /**
     * This formatter is shared by all instances. getTimeStr sets its pattern on every call, one
     * caller at a time.
     */
    private static SimpleDateFormat sFormat = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);
    /**
     * Serialized along with the packer, so an assigned callback that is not Serializable makes
     * serialization fail with NotSerializableException.
     */
    public IDataCallback mIDataCallback;


    /**
     * GET 或 POST，-1 为未设置
     */
    protected int mMethod = -1;

    /**
     * Package-private and created in the constructor, so every packer starts with an empty list
     * that only code in this package touches directly.
     */
    HashList<String, String> mStatList = null;

    DataPacker() {
        mStatList = new HashList<String, String>();
    }

    public abstract String getId();

    public int getMethod() {
        return mMethod;
    }

    public abstract String getTargetAddress();

    public abstract String getTargetAddressSuffix();

    public abstract String build();

    /**
     * Holding the class lock while the pattern is set and used stops two callers from using the
     * shared formatter at once. Output has the form yyyy-MM-dd HH:mm:ss on a 24-hour clock.
     */
    protected static synchronized String getTimeStr() {
        Date curDate = new Date();
        curDate.setTime(System.currentTimeMillis());
        sFormat.applyPattern("yyyy-MM-dd HH:mm:ss");

        return sFormat.format(curDate);
    }

    // 将NetWorkStateMgr的网络类型映射为上报用的网络编码
    protected int getNetworkDesc(Context context) {
        // Codes: WIFI 1, 2G 2, 3G 3, MOBILE and 4G both 4, ETH 6, any other value 0.
        int nNetwork = NetWorkStateMgr.getCurrentNetWorkType(context);
        int nNetworkDesc = 0;
        switch (nNetwork) {
            case NetWorkStateMgr.WIFI:
                nNetworkDesc = 1;
                break;
            case NetWorkStateMgr.MOBILE:
                nNetworkDesc = 4;
                break;
            case NetWorkStateMgr.ETH:
                nNetworkDesc = 6;
                break;
            case NetWorkStateMgr.MOBILE_2G:
                nNetworkDesc = 2;
                break;
            case NetWorkStateMgr.MOBILE_3G:
                nNetworkDesc = 3;
                break;
            case NetWorkStateMgr.MOBILE_4G:
                nNetworkDesc = 4;
                break;
            default:
                nNetworkDesc = 0;
                break;
        }
        return nNetworkDesc;
    }

    /**
     * Turns null into an empty string and otherwise uses toString unchanged. The GET and QA
     * packers override this to replace spaces with underscores.
     */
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





}
