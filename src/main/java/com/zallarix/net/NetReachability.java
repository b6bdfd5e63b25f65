/*
 * Watches connectivity broadcasts and forwards the current network type to a named Unity game
 * object. Init records the target object name and registers one shared receiver kept in curRvr;
 * Clear unregisters it and blanks the name. Each connectivity change is classified by
 * getNetWorkState as wifi, mobile or none and sent to Unity's "NetChange" method on the UI thread.
 * Registering and unregistering go through runOnUiThread, which runs them at once only when called
 * on the UI thread and otherwise queues them.
 */
package com.zallarix.net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NetReachability extends BroadcastReceiver {
    /**
     * These strings are the exact messages that Unity receives.
     */
    private static String NETWORK_NONE = "NETWORK_NONE";
    private static String NETWORK_MOBILE = "NETWORK_MOBILE";
    private static String NETWORK_WIFI = "NETWORK_WIFI";

    /**
     * Non-null from Init until Clear; it guards against registering a second receiver.
     */
    private static NetReachability curRvr;
    /**
     * Read when the queued send runs, not when it is queued, so a later Init or Clear changes the
     * target of messages already waiting.
     */
    private static String UnityObjName;

    /**
     * Calling Init again only changes the target name; the existing receiver is kept and not
     * registered twice.
     */
    public static void Init(String unityObjName)
    {
        Log.i("NetReach Init",unityObjName);
        UnityObjName = unityObjName;
        if (curRvr == null) {
            final Activity activity = GetUnityActivity();
            // curRvr is set before Init returns; the receiver is registered on the UI thread.
            final NetReachability rvr = curRvr = new NetReachability();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    activity.registerReceiver(rvr, filter);

                }
            });
        }
    }

    public static void Clear()
    {
        Log.i("NetReach Clear","");
        UnityObjName = "";
        if (curRvr != null) {
            final Activity activity = GetUnityActivity();
            // curRvr is cleared at once, so a later Init can create a new receiver before this
            // unregister has run; both are queued to the same UI thread and run in call order.
            final NetReachability rvr = curRvr;
            curRvr = null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.unregisterReceiver(rvr);
                }
            });
        }
    }

    private static Activity GetUnityActivity() { return UnityPlayer.currentActivity; }

    /**
     * UnitySendMessage is called on the UI thread, with UnityObjName as the target.
     */
    public static void SenUnityMsg(final String functionName,final String msg) {
        GetUnityActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(UnityObjName, functionName, msg);
            }
        });
    }

    public static String getNetWorkState(Context context) {

        ConnectivityManager connManager = (ConnectivityManager) context
                                                  .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
        // Only a connected active network counts; a connected network that is neither wifi nor
        // mobile, such as ethernet, also falls through to NETWORK_NONE.
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_MOBILE;
            }
        } else {
            return NETWORK_NONE;
        }
        return NETWORK_NONE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NetReach onReceive",intent.getAction());
        // Matches the action added to the filter in Init, so other intents are ignored.
        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            String netType = getNetWorkState(context);
            SenUnityMsg("NetChange",netType);
            Log.i("NetReach",netType);
        }
    }
}
