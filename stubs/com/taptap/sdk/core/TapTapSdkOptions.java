// Stand-in for the TapTap SDK's init options (the TapTap SDK is not served).
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    public final String clientId;
    public final String clientToken;
    public final int region;
    public int screenOrientation;
    public boolean enableLog;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
    }

    public void setScreenOrientation(int screenOrientation) { this.screenOrientation = screenOrientation; }

    public void setEnableLog(boolean enableLog) { this.enableLog = enableLog; }
}
