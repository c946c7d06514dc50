// Stand-in for the TapTap SDK's init callback (the TapTap SDK is not served).
package com.taptap.sdk.initializer.api;

public interface TapInitCallback {
    void onInitSuccess();

    void onInitFail(int code, String message);
}
