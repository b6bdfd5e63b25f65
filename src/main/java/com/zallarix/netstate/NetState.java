/*
 * Measures network bytes received and sent since the last Clear, counting either this app's uid or
 * the whole device. Clear finds the uid the first time it runs and records the current counters as
 * a baseline; GetReceive, GetSend and GetAll return the difference from it. UseUid picks the
 * counter source and should be set before Clear, since switching afterwards subtracts a baseline
 * taken from the other source.
 */
package com.zallarix.netstate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class NetState {
    /**
     * 0 until Init runs; GetUid also returns 0 when no running process matches.
     */
    private static int sUid = 0;

    /**
     * Baselines; they stay 0 until Clear, so readings before it are full counter totals.
     */
    private static double receiveOld = 0;
    private static double sendOld = 0;

    private static boolean bInited = false;

    private static boolean bUseUid = true;

    public static void UseUid(final boolean useUid){
        bUseUid = useUid;
    }
    /**
     * Looks up the uid only once; a 0 from a failed lookup is kept for later calls.
     */
    private static void Init(){
        if (!bInited){
            bInited = true;
            sUid = GetUid();
        }
    }

    public static void Clear() {
        Init();
        receiveOld = GetRxBytes();
        sendOld = GetTxBytes();
    }

    public static double GetReceive() {
        // E.g. 5000 bytes at Clear and 7500 now give 2500.
        return GetRxBytes() - receiveOld;
    }

    public static double GetSend() {
        return GetTxBytes() - sendOld;
    }

    public static double GetAll() {
        return GetReceive() + GetSend();
    }

    /**
     * TrafficStats returns UNSUPPORTED (-1) where counters are not available, and that value
     * passes into the differences unchanged.
     */
    private static long GetRxBytes() {
        if (bUseUid) {
            return TrafficStats.getUidRxBytes(sUid);
        }
        return TrafficStats.getTotalRxBytes();
    }

    private static long GetTxBytes() {
        if (bUseUid) {
            return TrafficStats.getUidTxBytes(sUid);
        }
        return TrafficStats.getTotalTxBytes();
    }

    private static Activity GetUnityActivity()
    {
        return UnityPlayer.currentActivity;
    }
    /**
     * Finds the uid by matching the activity's process name against the running processes; returns
     * 0 when none match.
     */
    public static int GetUid() {
        ActivityManager activityManager = (ActivityManager) GetUnityActivity().getSystemService(Activity.ACTIVITY_SERVICE);
        ApplicationInfo applicationInfo = GetUnityActivity().getApplicationInfo();

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            if ((null != runningAppProcessInfo.processName) && runningAppProcessInfo.processName.equals(applicationInfo.processName)) {
                return runningAppProcessInfo.uid;
            }
        }
        return 0;
    }
}
