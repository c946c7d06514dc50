/*
 * The shell's reply channel to Unity: q sends a result to the NativeBridge game object,
 * l writes a log line.
 */
package com.google.android.gms.internal.measurement;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import support.PayLog;

public final class y7_2 {
    private y7_2() {}

    public static void l(String message) {
        if (PayLog.logLevel <= Log.INFO) Log.i("NativeBridge", message);
    }

    public static void q(String key, String payload) {
        UnityPlayer.UnitySendMessage("NativeBridge", key, payload);
    }
}
