/*
 * Tracks which kind of network the device is using and tells registered listeners when it changes.
 * The constructor gets the ConnectivityManager and registers this receiver for connectivity
 * broadcasts, plus a NetworkCallback on Lollipop and later. Broadcasts, onAvailable and
 * checkNetWorkType all lead into onRunReceive. It re-derives the cached type in checkNetWorkInfo
 * and notifies listeners only when one determined type changes to a different one. The static
 * helpers answer one-off questions from the active network or TelephonyManager and never touch the
 * cached state.
 */
package com.zallarix.uploaddata.upload.misc;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zallarix.uploaddata.Utils.DyLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public class NetWorkStateMgr extends BroadcastReceiver {
    /**
     * Type codes shared by the cached state, the listener callbacks and the static helpers. -2
     * means not determined and is the starting value of m_currentNet; -1 means no connected
     * network.
     */
    public static final int NET_NOT_DEF = -2;
    public static final int NET_DOWN = -1;
    public static final int WIFI = 0;
    public static final int MOBILE = 1;
    public static final int ETH = 2;
    public static final int MOBILE_2G = 3;
    public static final int MOBILE_3G = 4;
    public static final int MOBILE_WAP = 5;
    public static final int MOBILE_4G = 6;
    private Context mContext = null;
    private ConnectivityManager mgr = null;
    // 判断源网络
    private int m_currentNet = NET_NOT_DEF;
    //标记当前网络是否变化
    private boolean m_statechange = false;
    //标记当前网络是否已连接上
    private boolean m_islinkOK = false;
    /**
     * Label of the current network, read only by the log messages in onRunReceive.
     */
    private String currentNetname = "None";
    /**
     * True only when the last scan found no connected network and a mobile or Wi-Fi entry reported
     * BLOCKED.
     */
    private boolean m_isBlockNet = false;
    /**
     * Guarded by this object's monitor: changed only in the synchronized register/unregister
     * methods and iterated only inside synchronized(this).
     */
    private final List<NetWorkStateMgrChangeCallBack> mCallbacks = new ArrayList<NetWorkStateMgrChangeCallBack>();
    /**
     * Created only on Lollipop and later and null below that; every use of it sits behind the same
     * SDK check.
     */
    private LOLIPOPNetworkChangeMgr mLolipopMgr = null;

    //是否已经注册
    private boolean m_isRegistered = false;
    private int signal = 0;

    public NetWorkStateMgr(Context context) {
        mContext = context;
        // The helper and the ConnectivityManager must both exist before registerReceiver runs,
        // because it registers the helper and immediately scans networks through mgr.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLolipopMgr = new LOLIPOPNetworkChangeMgr();
        }
        //connectivity_services 不一定可用
        try {
            // If this fails, mgr stays null and checkNetWorkInfo then always reports NET_DOWN.
            mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            DyLog.e("fail to create networkStateMgr");
        }
        registerReceiver();
    }

    /**
     * 监听网络状态变化， 手机在wifi等切换时，可能会出现重复回调，  需要处理下
     *
     * @param callback
     */
    public synchronized void registerNetworkStateChangeCallback(NetWorkStateMgrChangeCallBack callback) {
        if (callback == null) {
            return;
        }

        // Duplicates are ignored. A new listener is called at once with the cached type as both
        // old and new value, so it learns the current state without waiting for a change.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);

            // 注册之后立即以当前网络状态回调一次
            callback.onNetWorkStateMgrChange(getCurrentNet(), getCurrentNet());
        }
    }

    public synchronized void unregisterNetworkStateChangeCallback(NetWorkStateMgrChangeCallBack callback) {
        if (callback == null) {
            return;
        }

        if (mCallbacks.contains(callback)) {
            mCallbacks.remove(callback);
        }
    }

    private static InetAddress getIpNetAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            // Walks the interfaces in the order the system lists them and returns the first
            // non-loopback IPv4 address. Any exception, or no such address, gives null.
            for (; en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                for (; enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address
                            && !inetAddress.isLoopbackAddress()) {
                        return inetAddress;
                    }
                }
            }
        } catch (Exception ex) {

        }
        return null;
    }

    public static String getIpAddress() {
        InetAddress a = getIpNetAddress();
        String ip = "";
        if (a == null) {
            ip = "";
        } else {
            ip = a.getHostAddress();
        }
        // An empty string stands for no address.
        return ((ip == null) ? "" : ip);
    }

    public static long getIpAddressLong() {
        try {
            StringTokenizer st = new StringTokenizer(getIpAddress(), ".");
            long seg0 = Long.parseLong(st.nextToken()) << 24;
            long seg1 = Long.parseLong(st.nextToken()) << 16;
            long seg2 = Long.parseLong(st.nextToken()) << 8;
            long seg3 = Long.parseLong(st.nextToken());
            return (seg0 + seg1 + seg2 + seg3);
        } catch (Throwable t) {
        }
        return 0;
    }

    public void registerReceiver() {
        // Calls do nothing while registered; unregisterReceiver clears the flag.
        if (m_isRegistered) {
            return;
        }
        DyLog.d("NetWorkStateMgr, register network.");

        m_isRegistered = true;
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        try {
            // If broadcast registration throws, the method returns here, so neither the network
            // callback nor the first scan happens.
            mContext.registerReceiver(this, intentFilter);
        } catch (Exception e) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLolipopMgr.register();
        }

        // First scan: m_currentNet moves from NET_NOT_DEF to a real type. Because the previous
        // value was NET_NOT_DEF, no listener is notified.
        onRunReceive(WIFI);
    }

    public void unregisterReceiver() {
        m_isRegistered = false;
        DyLog.d("NetWorkStateMgr, unregister network.");
        try {
            // Android throws IllegalArgumentException when unregistering a receiver that is not
            // registered. All failures are swallowed, so repeated calls are harmless.
            mContext.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLolipopMgr.unregister();
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs once for each connectivity broadcast.
        onRunReceive(MOBILE);
    }

    public void checkNetWorkType() {
        // Forces the same rescan and notification path that a broadcast takes.
        onRunReceive(WIFI);
    }

    private void onRunReceive(int param) {
        // Takes a snapshot of the previous name and type before checkNetWorkInfo overwrites them,
        // so a change can be detected and reported with both values.
        String lastNetname = currentNetname;
        int lastNWType = m_currentNet;

        checkNetWorkInfo();
        DyLog.d("curNetType: " + currentNetname + ", curNet: " + m_currentNet + ", isBlocked: " + m_isBlockNet);
        // The link counts as up for every result except NET_DOWN.
        if (m_currentNet == NET_DOWN) {
            m_islinkOK = false;
        } else {
            m_islinkOK = true;
        }
        // Listeners hear only of a move between two determined types that differ, e.g. WIFI (0) to
        // MOBILE (1). Repeated events that leave the type the same, such as several during one
        // Wi-Fi switch, produce no notification.
        if (lastNWType != NET_NOT_DEF && m_currentNet != NET_NOT_DEF
                && lastNWType != m_currentNet) {
            synchronized (this) {
                // Listeners run on the delivering thread while this monitor is held. A listener
                // that registers or unregisters from inside onNetWorkStateMgrChange changes
                // mCallbacks during this loop, and ArrayList's iterator then throws
                // ConcurrentModificationException.
                for (final NetWorkStateMgrChangeCallBack callback : mCallbacks) {
                    callback.onNetWorkStateMgrChange(lastNWType, m_currentNet);
                }
            }
            // Stays true until cleanNetStateChangeFlag, so several changes between checks collapse
            // into one flag.
            m_statechange = true;
            DyLog.d("network change, " + lastNetname + " -> " + currentNetname);

        }
    }

    private synchronized void checkNetWorkInfo() {
        // 然后我们用一个for循环来遍历系统的网络类型
        NetworkInfo[] allNetInfo = null;
        // Without a ConnectivityManager, allNetInfo stays null and the scan falls through to
        // NET_DOWN.
        if (mgr != null) {
            allNetInfo = mgr.getAllNetworkInfo();
        }
        boolean isBlocked = false;
        if (allNetInfo != null) {
            // An empty list returns before the blocked flag is touched, so m_isBlockNet keeps its
            // previous value.
            if (allNetInfo.length == 0) {
                currentNetname = "None";
                m_currentNet = NET_DOWN;
                return;
            } else {
                // Cleared on every non-empty scan; it is set again only at the end, when nothing
                // is connected.
                m_isBlockNet = false;
                NetworkInfo mobileInfo = null;
                NetworkInfo wifiInfo = null;
                NetworkInfo ethInfo = null;
                for (NetworkInfo ni : allNetInfo) {

                    // 类型 50 同样按移动网络处理
                    if (ni.getType() == ConnectivityManager.TYPE_MOBILE
                            || ni.getType() == 50) {
                        // A stored entry is replaced only while it is not connected, so the first
                        // connected entry of each type wins. If none is connected, the last one
                        // seen is kept.
                        if (mobileInfo == null || !mobileInfo.isConnected()) {
                            mobileInfo = ni;
                            // Because && binds tighter, this reads as isBlocked || (available &&
                            // BLOCKED). Once any mobile or Wi-Fi entry is blocked, the flag stays
                            // true for the rest of the loop.
                            if (isBlocked
                                    || ni.isAvailable()
                                    && ni.getDetailedState().equals(
                                    NetworkInfo.DetailedState.BLOCKED)) {
                                // 可能出现多个都是BLOCK的情况
                                isBlocked = true;
                            } else {
                                isBlocked = false;
                            }
                        }

                    } else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (wifiInfo == null || !wifiInfo.isConnected()) {
                            wifiInfo = ni;
                            if (isBlocked
                                    || ni.isAvailable()
                                    && ni.getDetailedState().equals(
                                    NetworkInfo.DetailedState.BLOCKED)) {
                                isBlocked = true;
                            } else {
                                isBlocked = false;
                            }
                        }
                    } else if (ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        // Unlike mobile and Wi-Fi, each Ethernet entry overwrites the one before,
                        // so the last one listed is checked.
                        ethInfo = ni;
                    }
                }
                // Priority is Ethernet, then Wi-Fi, then mobile: with Wi-Fi and mobile both
                // connected the result is WIFI. Each match returns early and leaves m_isBlockNet
                // false.
                if (ethInfo != null && ethInfo.isConnected()) {
                    currentNetname = "ETHERNET";
                    m_currentNet = ETH;
                    return;
                } else if(wifiInfo != null && wifiInfo.isConnected())
                {
                    currentNetname = "WIFI";
                    m_currentNet = WIFI;
                    return;
                } else if (mobileInfo != null && mobileInfo.isConnected()) {
                    currentNetname = "MOBILE";
                    m_currentNet = MOBILE;
                    return;
                }
            }
        }

        // Reached when nothing is connected or there is no list at all; only here does the blocked
        // flag take the scan's value.
        currentNetname = "None";
        m_currentNet = NET_DOWN;
        m_isBlockNet = isBlocked;
    }

    /**
     * 获得当前的网络类型
     *
     * @return -2: 无法判断, -1: 无网络, 0: wifi, 1: 其他移动网络, 2: 以太网, 3: 2G, 4: 3G, 6: 4G
     */
    @SuppressWarnings("deprecation")
    public static int getCurrentNetWorkType(Context context) {
        // Asks the active network directly each time, independent of any instance's cached type.
        if (context == null) {
            DyLog.e("check net state error,context is null");
            return NET_NOT_DEF;
        }
        ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int networkType = NET_NOT_DEF;
        NetworkInfo info = null;
        try {
            // A RuntimeException here, including one from a null manager, leaves info null and is
            // reported as NET_DOWN.
            info = cMgr.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            DyLog.e("NetWorkStateMgr getCurrentNetWorkType ");
        }
        if (info == null || !info.isConnected()) {
            return NET_DOWN; // 没网
        }
        int nType = info.getType();
        // Ethernet sets ETH here, and the if/else chain below matches neither Wi-Fi nor mobile for
        // it, so ETH survives. Any other connected type leaves NET_NOT_DEF.
        if (nType == ConnectivityManager.TYPE_ETHERNET) {
            // eth network
            networkType = ETH;
        }
        if (nType == ConnectivityManager.TYPE_WIFI) {
            // wifi network
            networkType = WIFI;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            // mobile network
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            int mobileType = telephonyManager.getNetworkType();
            // The radio technology picks the generation: e.g. NETWORK_TYPE_HSPA gives MOBILE_3G
            // (4), and an unlisted technology falls back to plain MOBILE (1).
            switch (mobileType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    // GPRS|2G network
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    // EDGE|2G network
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    // cdma|2G network
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    // 1xRTT|2G network
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    // iDen|2G network
                    networkType = MOBILE_2G;
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    // EVDO_0|3G network
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    // HSDPA|3G network
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    // HSUPA|3G network
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    // HSPA|3G network
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    // EVDO_B|3G network
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    // EVDO_A|3G network
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    // UMTS|3G network
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    // EHRPD|3G network
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    // HSPAP|3G network
                    networkType = MOBILE_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    // 4G （LTE|4G network）
                    networkType = MOBILE_4G;
                    break;
                default:
                    networkType = MOBILE;
            }
        }
        return networkType;
    }

    /**
     * 字符串表达网络类型 由getCurrentNetWorkType(Context context)进行网络类型筛选
     *
     * @param context
     * @return wifi和以太网返回 WI-FI，2G/3G/4G/WAP 返回对应名称，其他返回 unknown
     */
    public static String getNetworkString(Context context) {
        String rt = "unknown";
        // Wi-Fi and Ethernet share the label "WI-FI". Plain MOBILE, NET_DOWN and NET_NOT_DEF all
        // fall to "unknown".
        switch (getCurrentNetWorkType(context)) {
            case MOBILE_4G:
                rt = "4G";
                break;
            case MOBILE_3G:
                rt = "3G";
                break;
            case MOBILE_2G:
                rt = "2G";
                break;
            case MOBILE_WAP:
                rt = "WAP";
                break;
            case WIFI:
            case ETH:
                rt = "WI-FI";
                break;
            default:
                break;
        }
        return rt;
    }

    public boolean isBlockNet() {
        return m_isBlockNet;
    }

    public static boolean is4G(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Looks only at the radio technology, not at whether mobile data is the active network.
        return (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE);
    }

    public static boolean isFastMobileNetwork(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // GPRS, EDGE, CDMA, 1xRTT and iDEN count as slow; the 3G family and LTE count as fast;
        // unknown or any other value counts as slow.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
                // Unknown
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return false;
        }
    }

    public boolean isNetStatusChanged() {
        return m_statechange;
    }

    /** 清除网络状态变化的标记 */
    public void cleanNetStateChangeFlag() {
        m_statechange = false;
    }

    // 是否有网。
    public boolean isNetAvailable() {
        NetworkInfo info = null;
        try {
            // Queries the active network afresh instead of using the cached type. With a null mgr,
            // the NullPointerException is caught and the answer is false.
            info = mgr.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            DyLog.e("NetWorkStateMgr isNetAvailable");
        }
        if (info == null || !info.isConnected()) {
            return false; // 没网
        }
        return true;
    }

    public int getCurrentNet() {
        // Cached value from the last scan; it is NET_NOT_DEF only until a scan has completed.
        return m_currentNet;
    }

    public boolean isWifiOrETH() {
        // Based on the cached type, so it reflects the last scan rather than a fresh query like
        // isNetAvailable.
        return getCurrentNet() == WIFI || getCurrentNet() == ETH;
    }

    /**
     * 0-未知 1-wifi/eth，2-2G，3-3G，4-4G
     *
     * @return
     */
    public static int getLoginNetType(Context ctx) {
        // Maps the live type to 0–4: WIFI and ETH both give 1; the 2G/3G/4G codes give 2, 3 and 4;
        // plain MOBILE, NET_DOWN and NET_NOT_DEF give 0.
        int netType = getCurrentNetWorkType(ctx);
        switch (netType) {
            case WIFI:
                return 1;
            case ETH:
                return 1;
            case MOBILE_2G:
                return 2;
            case MOBILE_3G:
                return 3;
            case MOBILE_4G:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Feeds NetworkCallback events into the same scan the broadcast receiver uses. It calls the
     * outer mgr, so with a null mgr both registration calls throw and are caught.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class LOLIPOPNetworkChangeMgr extends ConnectivityManager.NetworkCallback {

        public LOLIPOPNetworkChangeMgr() {
            super();
        }

        public void register() {
            try {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                NetworkRequest networkRequest = builder.build();
                mgr.registerNetworkCallback(networkRequest, this);
            } catch (Exception e) {
            }
        }

        public void unregister() {
            try {
                mgr.unregisterNetworkCallback(this);
            } catch (Exception e) {
                DyLog.e("LOLIPOPNetworkChangeMgr, error occurs when unregister LOLIPOPNetwork callback.");
            }
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            DyLog.d("LOLIPOPNetworkChangeMgr, onAvailable, " + network);

            // A network becoming available triggers a full rescan and, if the type changed, a
            // listener notification.
            onRunReceive(NET_DOWN);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            DyLog.d("LOLIPOPNetworkChangeMgr, onLosing, " + network + ", " + maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            // Losses are only logged here, so a lost network updates the cached type only when a
            // broadcast or checkNetWorkType triggers a rescan.
            super.onLost(network);
            DyLog.d("LOLIPOPNetworkChangeMgr, onLost, " + network);
        }

        @Override
        public void onCapabilitiesChanged(Network network,
                                          NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network,
                                            LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }
    }
}
