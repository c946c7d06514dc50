/*
 * Reads TapTap credentials and options from the app's string resources and starts TapTapSdk
 * initialization on the UI thread, tracking progress in static flags guarded by lock. initialize
 * validates the config, then returns 1 when init is done, -1 for an invalid config or a missing
 * activity, or 0 after queuing the listener. Only the first pending request posts an SdkInitTask.
 * Both InitCallback and failInit drain pendingListeners under lock, notify them outside it, and
 * unregister initCallback. After a failure initRequested is reset so a later call can post the
 * task again, while the config already read is kept.
 */
package app.bridge;

import android.app.Activity;
import android.content.res.Resources;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.raldevio.nativeadapter.UnityMessenger;
import com.raldevio.nativeadapter.core.NativeBridge;

import java.util.ArrayList;

/**
 * SDK 初始化管理器
 *
 * 说明：
 * - 占位 clientId/clientToken 会直接判为配置无效
 */
public final class SdkInitializer {
    public interface InitListener {
        void onInitSuccess();

        void onInitFailed(String message);
    }

    public static final Object lock = new Object();
    /**
     * Listeners waiting on the current attempt; emptied on success or failure, so each
     * registration is notified at most once.
     */
    public static final ArrayList<InitListener> pendingListeners = new ArrayList<InitListener>();
    /**
     * One shared instance, so the object SdkInitTask adds is the same one that gets removed here.
     */
    public static final InitCallback initCallback = new InitCallback();

    /**
     * Set once resources have been read; later calls reuse configValid instead of reading them
     * again.
     */
    public static boolean initStarted = false;
    /**
     * True while a posted init task has no result yet; it stops a second task from being posted.
     */
    public static boolean initRequested = false;
    public static boolean initDone = false;
    public static boolean configValid = false;
    public static String initError = null;

    public static String clientId;
    public static String clientToken;
    public static String region;
    public static String screenOrientation;
    public static String loginScopes;
    public static Activity currentActivity = null;

    /**
     * If no activity exists on the first call, initStarted stays false, so a later call reads the
     * resources again.
     */
    public static int initialize(InitListener listener) {
        boolean configOk = false;
        synchronized (lock) {
            if (initStarted) {
                configOk = configValid;
            } else {
                Activity activity = currentActivity;
                if (activity == null) {
                    activity = NativeBridge.activity();
                }
                if (activity == null) {
                    initError = "Unity activity is null";
                    configOk = false;
                } else {
                    clientId = readStringResource(activity, "taptap_client_id", "");
                    clientToken = readStringResource(activity, "taptap_client_token", "");
                    region = readStringResource(activity, "taptap_region", "CN");
                    screenOrientation = readStringResource(activity, "taptap_screen_orientation", "LANDSCAPE");
                    loginScopes = readStringResource(activity, "taptap_login_scopes", "public_profile");

                    // Both values must be non-blank and must not start with REPLACE_WITH_; for
                    // example, a token "REPLACE_WITH_TOKEN" makes the whole config invalid.
                    configOk =
                            clientId != null && clientId.trim().length() != 0 && !clientId.startsWith("REPLACE_WITH_")
                                    && clientToken != null && clientToken.trim().length() != 0
                                    && !clientToken.startsWith("REPLACE_WITH_");
                    initStarted = true;
                    configValid = configOk;
                    if (!configOk) {
                        initError = "Please set taptap_client_id and taptap_client_token in res/values/strings.xml";
                        UnityMessenger.log("[taptap] missing Client ID/Client Token, fill res/values/strings.xml first");
                    }
                }
            }
        }

        if (!configOk) {
            return -1;
        }

        Activity activity = currentActivity;
        if (activity == null) {
            activity = NativeBridge.activity();
        }
        boolean shouldStart = false;
        synchronized (lock) {
            if (activity == null) {
                initError = "Unity activity is null";
                return -1;
            }
            // Checked before queuing, so a listener passed after success is not stored and gets
            // only the return value 1.
            if (initDone) {
                return 1;
            }
            if (listener != null) {
                pendingListeners.add(listener);
            }
            // Only the first caller since the last failure posts the task; later callers add their
            // listener and get 0.
            if (!initRequested) {
                initRequested = true;
                shouldStart = true;
            }
        }

        if (shouldStart) {
            activity.runOnUiThread(new SdkInitTask(activity));
        }
        return 0;
    }

    /**
     * Copies and clears the listeners inside the lock, then notifies them after releasing it, so
     * listener code never runs while lock is held.
     */
    public static void failInit(String message) {
        ArrayList<InitListener> callbacks;
        synchronized (lock) {
            initDone = false;
            initRequested = false;
            initError = message;
            callbacks = new ArrayList<InitListener>(pendingListeners);
            pendingListeners.clear();
        }
        TapTapSdk.removeInitCallback(initCallback);
        UnityMessenger.log("[taptap] " + message);
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onInitFailed(message);
        }
    }

    /**
     * Looks up a string resource by name at runtime. An unknown name (id 0), a null value or any
     * exception yields the fallback; an existing blank resource yields empty text.
     */
    public static String readStringResource(Activity activity, String name, String fallback) {
        try {
            Resources resources = activity.getResources();
            int id = resources.getIdentifier(name, "string", activity.getPackageName());
            if (id == 0) {
                return fallback;
            }
            String value = resources.getString(id);
            return value == null ? fallback : value.trim();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Mirrors failInit but sets initDone and clears initError before notifying the drained
     * listeners.
     */
    static final class InitCallback implements TapInitCallback {
        @Override
        public void onInitSuccess() {
            ArrayList<InitListener> callbacks;
            synchronized (lock) {
                initDone = true;
                initRequested = false;
                initError = null;
                callbacks = new ArrayList<InitListener>(pendingListeners);
                pendingListeners.clear();
            }
            TapTapSdk.removeInitCallback(initCallback);
            UnityMessenger.log("[taptap] TapSDK init success");
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onInitSuccess();
            }
        }

        @Override
        public void onInitFail(int code, String message) {
            // For example, code 3 with a null message gives "TapSDK init failed: 3 ".
            failInit("TapSDK init failed: " + code + " " + (message == null ? "" : message));
        }
    }
}
