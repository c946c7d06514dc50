/*
 * Posted to the UI thread by SdkInitializer.initialize; registers the shared init callback and
 * calls TapTapSdk.init with options built from SdkInitializer's static config. Any Throwable is
 * routed to SdkInitializer.failInit, which unregisters the callback and notifies waiting
 * listeners.
 */
package app.bridge;

import android.app.Activity;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.raldevio.nativeadapter.UnityMessenger;

import java.util.Locale;

/**
 * SDK 初始化任务
 *
 * 说明：
 * - 只做 TapTap SDK 的初始化参数拼装与回调绑定。
 * - 实际结果通过 TapInitCallback 反馈，再由 SdkInitializer 处理。
 * - 异常捕获：用 Throwable 兜底，初始化异常转为失败回调。
 */
public final class SdkInitTask implements Runnable {
    public final Activity activity;

    public SdkInitTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Registered before init is called; both InitCallback and failInit remove it again.
            TapTapSdk.addInitCallback(SdkInitializer.initCallback);

            String regionValue = SdkInitializer.region == null ? "" : SdkInitializer.region.trim().toLowerCase(Locale.US);
            // Trimmed and case-insensitive, so " Global " or "IO" selects overseas; the default
            // CN, a null region or any other text selects domestic.
            boolean isOverseas = "global".equals(regionValue) || "io".equals(regionValue) || "oversea".equals(regionValue);
            // 区域：0 = 国内，1 = 海外
            TapTapSdkOptions options = new TapTapSdkOptions(
                    SdkInitializer.clientId,
                    SdkInitializer.clientToken,
                    isOverseas ? 1 : 0
            );

            // After trimming and lowercasing, only "portrait" or "0" gives 0; the default
            // LANDSCAPE and unknown text give 1.
            String orientationValue = SdkInitializer.screenOrientation == null
                    ? ""
                    : SdkInitializer.screenOrientation.trim().toLowerCase(Locale.US);
            // 屏幕方向：0 = 竖屏，其余为 1
            options.setScreenOrientation(
                    "portrait".equals(orientationValue) || "0".equals(orientationValue)
                            ? 0
                            : 1
            );
            options.setEnableLog(false);

            TapTapSdk.init(activity.getApplicationContext(), options);
            UnityMessenger.log("[taptap] TapSDK init start, region=" + SdkInitializer.region);
        } catch (Throwable t) {
            SdkInitializer.failInit("TapSDK init exception: " + t.getMessage());
        }
    }
}
