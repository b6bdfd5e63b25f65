package com.zallarix.nativehelp;

import android.content.Context;

import com.zallarix.uploaddata.upload.misc.NetWorkStateMgr;

import java.net.NetworkInterface;
import java.util.Collections;

/** Network figures for Unity (NativeHelp); the type and the IP come from NetWorkStateMgr. */
public class NativeNet {

    /** "WI-FI", "4G", "3G", "2G", "WAP" or "unknown". */
    public static String getNetType(Context context) {
        return NetWorkStateMgr.getNetworkString(context);
    }

    /** The first non-loopback IPv4 address, or "". */
    public static String getIPAddress(Context context) {
        return NetWorkStateMgr.getIpAddress();
    }

    /** The hardware address of wlan0 (else of the first interface that has one) as "aa:bb:..", or "". */
    public static String getMacAddress() {
        try {
            byte[] mac = null;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (hw != null && hw.length > 0 && (mac == null || "wlan0".equals(ni.getName()))) {
                    mac = hw;
                }
            }
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
