/*
 * Login provider that lets only one login run at a time through a shared flag. Each login then
 * starts at once, fails, or waits, depending on the state of SDK initialization.
 */
package com.raldevio.nativeadapter;

import android.app.Activity;

import util.ArgUtils;

import app.bridge.InitCallback;
import app.bridge.LoginHelper;
import app.bridge.LoginProvider;
import app.bridge.SdkInitializer;

public final class TapTapLoginAdapter implements LoginProvider {
    /** Name of this provider. */
    @Override
    public String getName() { return "taptap"; }
    /**
     * Stores the activity and starts TapTap SDK initialization.
     */
    @Override
    public void init(Activity activity) {
        SdkInitializer.currentActivity = activity;
        SdkInitializer.initialize(null);
    }
    /**
     * Logs in with TapTap SDK. If SDK initialization from init() is not finished yet,
     * waits for it to complete before logging in.
     */
    public void login(String jsonArgs) {
        // The flag is tested and set together under LoginHelper.lock, so of two concurrent calls
        // only one proceeds; the other reports 'busy' and returns.
        boolean busy;
        synchronized (LoginHelper.lock) {
            if (LoginHelper.loginInProgress) {
                busy = true;
            } else {
                LoginHelper.loginInProgress = true;
                busy = false;
            }
        }
        if (busy) {
            LoginHelper.reportError("busy", "TapTap login is already in progress");
            return;
        }
        UnityMessenger.log("[taptap] login called, args=" + ArgUtils.describe(jsonArgs));
        // A status of 1 means initialization is done, so login starts now. A status of -1 means it
        // failed, and the stored error text is read under SdkInitializer.lock. Any other status is
        // treated as still pending and is only logged here.
        int status = SdkInitializer.initialize(new InitCallback(jsonArgs));
        if (status == 1) {
            LoginHelper.startLogin(jsonArgs);
        } else if (status == -1) {
            String reason;
            synchronized (SdkInitializer.lock) { reason = SdkInitializer.initError; }
            LoginHelper.failLogin("init_error", reason);
        } else {
            UnityMessenger.log("[taptap] waiting for TapSDK init before login");
        }
    }
}
