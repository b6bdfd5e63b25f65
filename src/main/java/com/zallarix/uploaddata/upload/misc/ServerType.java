/*
 * Works out once which server environment SDKConfig.LOGIN_SERVER_TYPE selects and answers yes/no
 * queries about it. The result is cached in a static field after the first query.
 */
package com.zallarix.uploaddata.upload.misc;

public class ServerType {

    public static final int TYPE_OFFICIAL = 0;
    public static final int TYPE_OUT_TEST = 1;
    public static final int TYPE_INNER = 2;

    private static final int TYPE_NOT_DEFINE = -1;

    private static int sServerType = TYPE_NOT_DEFINE;

    private static int getServerType() {
        // TYPE_NOT_DEFINE marks "not yet computed". Concurrent first calls may each compute, but
        // they store the same value.
        if (sServerType == TYPE_NOT_DEFINE) {
            sServerType = calculateServerType();
        }

        return sServerType;
    }

    /**
     * 官方是否为内部服务器
     *
     * @return
     */
    public static boolean isInner() {
        return getServerType() == TYPE_INNER;
    }

    /**
     * 官网是否使用正式服务器
     *
     * @return
     */
    public static boolean isOfficial() {
        return getServerType() == TYPE_OFFICIAL;
    }

    /**
     * 官方是否为外部测试服务器
     *
     * @return
     */
    public static boolean isOutTest() {
        return getServerType() == TYPE_OUT_TEST;
    }


    /**
     * 根据 LOGIN_SERVER_TYPE 确定类型，目前均为正式服务器
     *
     * @return
     */
    private static int calculateServerType() {
        int type;


        // Every branch yields TYPE_OFFICIAL, so isOfficial returns true and isInner and isOutTest
        // return false whatever the setting.
        switch (SDKConfig.LOGIN_SERVER_TYPE) {
            case 1:
                type = TYPE_OFFICIAL;
                break;

            case 2:
                type = TYPE_OFFICIAL;
                break;

            default:
                type = TYPE_OFFICIAL;
        }

        return type;
    }


}
