/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer), the host that loads these plug-ins.
 * Unity is not rebuilt: this keeps only the members the plug-ins use. UnitySendMessage keeps each
 * message in order and prints it, so a run or a test can read what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to Unity, oldest first, as "gameObject|method|message". */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "|" + method + "|" + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}
