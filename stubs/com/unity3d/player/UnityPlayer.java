/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (Unity is not served): holds the current
 * activity and prints every message sent to Unity, keeping them in order for the console and tests.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as "obj.method(msg)". */
    public static final List<String> sent = new ArrayList<>();

    public static void UnitySendMessage(String obj, String method, String msg) {
        String line = obj + "." + method + "(" + msg + ")";
        synchronized (sent) {
            sent.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}
