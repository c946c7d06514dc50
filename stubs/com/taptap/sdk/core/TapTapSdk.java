// Stand-in for the TapTap SDK entry point (the TapTap SDK is not served): init checks the options
// locally and reports through the registered callbacks; no network.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.ArrayList;
import java.util.List;

public class TapTapSdk {
    private static final List<TapInitCallback> callbacks = new ArrayList<>();
    /** Options of the last successful init; read by the login stand-in. */
    public static TapTapSdkOptions options;

    public static synchronized void addInitCallback(TapInitCallback callback) { callbacks.add(callback); }

    public static synchronized void removeInitCallback(TapInitCallback callback) { callbacks.remove(callback); }

    public static void init(Context context, TapTapSdkOptions sdkOptions) {
        boolean ok = sdkOptions != null && !isBlank(sdkOptions.clientId) && !isBlank(sdkOptions.clientToken);
        if (ok) options = sdkOptions;
        List<TapInitCallback> current;
        synchronized (TapTapSdk.class) { current = new ArrayList<>(callbacks); }
        for (TapInitCallback c : current) {
            if (ok) c.onInitSuccess();
            else c.onInitFail(-1, "clientId and clientToken are required");
        }
    }

    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
