/*
 * The shell's reply channel to Unity: send passes a result to the NativeBridge game object,
 * log writes a log line.
 */
package com.raldevio.nativeadapter;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import support.PayLog;

public final class UnityMessenger {
    private UnityMessenger() {}

    public static void log(String message) {
        if (PayLog.logLevel <= Log.INFO) Log.i("NativeBridge", message);
    }

    public static void send(String key, String payload) {
        UnityPlayer.UnitySendMessage("NativeBridge", key, payload);
    }
}
