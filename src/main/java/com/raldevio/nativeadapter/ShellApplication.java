/*
 * Loads the channel config once per process, sets the pay log level from it, and builds the
 * service loader that MainActivity later passes to ProviderShell.
 */
package com.raldevio.nativeadapter;

import android.app.Application;
import android.util.Log;

import app.inject.ConfigLoader;

import support.PayLog;

public final class ShellApplication extends Application {
    public ChannelConfig adConfig;
    public ConfigLoader appServices;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            adConfig = ChannelConfig.load(this);
            // A logLevel of 0 counts as unset and falls back to Log.DEBUG.
            PayLog.logLevel = adConfig.logLevel == 0 ? Log.DEBUG : adConfig.logLevel;
            appServices = new ConfigLoader(this, adConfig);
        } catch (Exception error) {
            throw new IllegalStateException("Invalid Android channel configuration", error);
        }
    }
}
