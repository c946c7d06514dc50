// Stand-in for the TapTap SDK's synced clock (the SDK is not served): it reads the device clock.
package com.taptap.sdk.kit.internal.time

object TapTime {
    val currentTimeInMillis: Long
        get() = System.currentTimeMillis()
}

// Stand-in for the SDK's page bridge: pages read TapTime through window.TapSDKTime.now().
class TapTimeJavascriptInterface {
    @android.webkit.JavascriptInterface
    fun now(): Long = TapTime.currentTimeInMillis
}
