/*
 * Opens customer service for the current NativeBridge activity. open first checks the activity and
 * ChannelConfig.current. A configured URL is opened as a web link; otherwise the chat SDK is
 * opened with user properties, either for a guest or for a signed player who must supply a uid and
 * a positive ts. UI work is posted to the UI thread, so a true result means the open was
 * scheduled, not that it succeeded.
 */
package com.raldevio.nativeadapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import app.support.UserProperties;
import app.tasks.DeferredActionTask;
import com.raldevio.chatsdk.ChatSdk;
import com.raldevio.nativeadapter.core.NativeBridge;

public final class CustomerServiceBridge {
    private static final String TAG = "CustomerService";

    private CustomerServiceBridge() {
    }

    public static void openCustomerServiceUrl(Activity activity, Uri uri) {
        startCustomerServiceActivity(activity, uri);
    }

    private static void startCustomerServiceActivity(Activity activity, Uri uri) {
        // A finishing or destroyed activity is skipped, and a failed start, such as no app that
        // can handle the URI, is logged instead of thrown.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (RuntimeException e) {
            Log.e(TAG, "open customer service URL failed", e);
        }
    }

    private static boolean open(boolean signed, String uid, String signature, long ts, int language) {
        Activity activity = NativeBridge.activity();
        ChannelConfig config = ChannelConfig.current;
        String warning = null;

        if (activity == null || activity.isFinishing() || config == null) {
            warning = "activity or channel config is unavailable";
        } else if (!config.customerServiceUrl.isEmpty()) {
            // A configured customer service URL takes precedence over the chat SDK.
            return openUrl(activity, config.customerServiceUrl);
        } else if (signed && (uid == null || uid.isEmpty() || ts <= 0L)) {
            warning = "player open requires uid and ts";
        } else {
            // The device id is required for both guest and signed opens; without it nothing is
            // opened.
            String androidId = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.isEmpty()) {
                warning = "device id is unavailable";
            }

            if (warning == null) {
                UserProperties props = new UserProperties();
                props.put("uid", uid);
                props.put("device_id", androidId);
                props.put("app_version", NativeBridge.getVersionName());
                props.put("bundle_version", NativeBridge.getVersionName());
                props.put("channel", config.channelName);
                props.put("env", config.env);
                props.put("package_name", activity.getPackageName());
                props.put("language", String.valueOf(language));

                activity.runOnUiThread(() -> {
                    // Checked again because the activity may have finished before the posted task
                    // runs.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        if (signed) ChatSdk.open(activity, props, signature, ts);
                        else ChatSdk.open(activity, props);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "open failed", e);
                    }
                });
                return true;
            }
        }
        Log.w(TAG, warning);
        return false;
    }

    public static boolean openGuest(int language) {
        // Guest opens skip the uid and ts check, so empty values are passed.
        return open(false, "", "", 0, language);
    }

    public static boolean openSigned(String uid, String signature, long ts, int language) {
        // Only the signature is defaulted here; a null or empty uid is still rejected in open.
        return open(true, uid, signature == null ? "" : signature, ts, language);
    }

    private static boolean openUrl(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        String protocol = uri.getScheme();
        if (("https".equalsIgnoreCase(protocol) || "http".equalsIgnoreCase(protocol))
                && uri.getHost() != null && !uri.getHost().isEmpty()) {
            activity.runOnUiThread(new DeferredActionTask(9, activity, uri));
            return true;
        }
        Log.w(TAG, "customerServiceUrl must be an HTTP(S) URL");
        return false;
    }
}
