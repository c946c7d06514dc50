/*
 * Routes text commands to Firebase analytics, messaging and Crashlytics, and forwards revenue
 * events to analytics. `invokeProvider` reads the action from argument 1 and runs one branch. Each
 * branch first calls `FirebaseBridge.ensureInitialized`, then calls the SDK. It reports the
 * outcome through `FirebaseBridge.sendResult` or `sendError` and returns 0 or -2. `primeProvider`
 * must run before `reportRevenue`, which needs the stored context. `onActivityReady` hands the
 * activity to `FirebaseBridge` and starts initialization once the config is present. Shared state
 * lives in `FirebaseBridge` static fields: `analytics`, `crashlytics`, `lastError` and
 * `configSource`.
 */
package com.raldevio.nativeadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import app.bridge.FirebaseBridge;
import app.bridge.LoginPlugin;
import app.bridge.RevenueEvent;
import app.bridge.TokenCompleteListener;
import model.ErrorRecord;
import util.ArgUtils;

import java.util.ArrayList;
import java.util.Locale;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseUtilityAdapter implements LoginPlugin {
    /**
     * Set only by `primeProvider`; while it is null, `reportRevenue` skips all work and answers
     * "not_initialized".
     */
    public Context context;

    @Override
    public String getName() {
        return "firebase";
    }

    @Override
    public void primeProvider(Context context) {
        // Keeps the application-wide context rather than the caller's, so a passed activity is not
        // held by this field.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onActivityReady(Activity activity) {
        // Stored before the checks, so `FirebaseBridge` sees the latest activity even when it is
        // null or the config is incomplete.
        FirebaseBridge.activity = activity;
        // Initialization starts only when the app id, API key and project id are all present;
        // `resolveString` is given two names for each value.
        if (activity != null
                && !FirebaseBridge.isBlank(FirebaseBridge.resolveString(activity, "google_app_id", "firebase_manual_google_app_id"))
                && !FirebaseBridge.isBlank(FirebaseBridge.resolveString(activity, "google_api_key", "firebase_manual_api_key"))
                && !FirebaseBridge.isBlank(FirebaseBridge.resolveString(activity, "project_id", "firebase_manual_project_id"))) {
            FirebaseBridge.ensureInitialized();
        } else {
            // Otherwise `UnityMessenger.log` gets a message naming both ways to supply the values; later
            // actions still try `ensureInitialized` themselves.
            UnityMessenger.log("[google][firebase] config not filled yet; set firebase_manual_* strings or add google-services.json");
        }
    }

    @Override
    public int invokeProvider(String args) {
        UnityMessenger.log("[google][firebase] called, args=" + ArgUtils.formatArgs(args));
        // Actions are matched in lower case, ignoring '_' and '-'.
        String action = FirebaseBridge.normalize(ArgUtils.getArg(1, args)).replace("_", "").replace("-", "")
                .toLowerCase(Locale.US);
        // For example "Log_Event" and "log-event" both become "logevent". An empty first argument
        // also defaults to logevent, so a call with no arguments sends the test event further
        // down.
        if (action.length() == 0) {
            action = "logevent";
        }

        if ("init".equals(action)) {
            // Each branch repeats this check. On failure the caller gets
            // `FirebaseBridge.lastError` under the branch's own action name, with code init_error.
            if (!FirebaseBridge.ensureInitialized()) {
                FirebaseBridge.sendError("init", "init_error", FirebaseBridge.lastError);
                return -2;
            }
            try {
                JSONObject result = new JSONObject();
                result.put("status", "success");
                result.put("provider", "firebase");
                result.put("action", "init");
                String configSource = FirebaseBridge.initSource;
                // A null config source becomes "", so the configSource key is always present in
                // the reply.
                result.put("configSource", configSource == null ? "" : configSource);
                FirebaseBridge.sendResult(result.toString());
            } catch (JSONException e) {
                // Used only if building the JSON fails; the caller then gets a plain key=value
                // string instead of JSON.
                FirebaseBridge.sendResult("status=success&provider=firebase&action=init");
            }
            return 0;
        }

        // Argument 2 is the event name and argument 3 an optional JSON object of parameters.
        if ("logevent".equals(action) || "event".equals(action)) {
            if (!FirebaseBridge.ensureInitialized()) {
                FirebaseBridge.sendError("logEvent", "init_error", FirebaseBridge.lastError);
                return -2;
            }
            String eventName = FirebaseBridge.normalize(ArgUtils.getArg(2, args));
            if (eventName.length() == 0) {
                // A missing name falls back to a fixed test event name, so the call never fails
                // for lack of a name.
                eventName = "nativekit_firebase_test";
            }
            String paramsJson = ArgUtils.getArg(3, args);
            Bundle params;
            try {
                // Malformed JSON stops the branch here, before anything reaches the SDK, and the
                // caller gets bad_params_json with the parser's message.
                params = FirebaseBridge.toBundle(paramsJson);
            } catch (JSONException e) {
                FirebaseBridge.sendError("logEvent", "bad_params_json", e.getMessage());
                return -2;
            }
            if (params.isEmpty()) {
                // An empty bundle gets one source entry, so the reported paramCount is 1 even when
                // no parameters were given.
                params.putString("source", "nativekit");
            }
            try {
                // The SDK call goes through `FirebaseBridge.analytics`. Any Throwable from here
                // on becomes log_event_error.
                FirebaseBridge.analytics.logEvent(eventName, params);
                UnityMessenger.log("[google][firebase] logEvent " + eventName);
                try {
                    JSONObject result = new JSONObject();
                    result.put("status", "success");
                    result.put("provider", "firebase");
                    result.put("action", "logEvent");
                    result.put("eventName", eventName);
                    result.put("paramCount", params.size());
                    FirebaseBridge.sendResult(result.toString());
                } catch (JSONException e) {
                    FirebaseBridge.sendResult("status=success&provider=firebase&action=logEvent");
                }
                return 0;
            } catch (Throwable e) {
                FirebaseBridge.sendError("logEvent", "log_event_error", e.getMessage());
                return -2;
            }
        }

        // No success reply is sent from this branch. The outcome reaches the caller only through
        // the `TokenCompleteListener` attached to the task, so a return of 0 means the request was
        // started.
        if ("gettoken".equals(action) || "token".equals(action) || "fcm".equals(action)) {
            if (!FirebaseBridge.ensureInitialized()) {
                FirebaseBridge.sendError("getToken", "init_error", FirebaseBridge.lastError);
                return -2;
            }
            try {
                // The token task of the default app's messaging instance.
                Task<String> task = FirebaseMessaging.getInstance().getToken();
                task.addOnCompleteListener(new TokenCompleteListener());
            } catch (Throwable e) {
                FirebaseBridge.sendError("getToken", "token_exception", e.getMessage());
                return -2;
            }
            return 0;
        }

        if ("setuserid".equals(action) || "userid".equals(action)) {
            if (!FirebaseBridge.ensureInitialized()) {
                FirebaseBridge.sendError("setUserId", "init_error", FirebaseBridge.lastError);
                return -2;
            }
            // Argument 2 is the user id. Analytics receives null when it is empty, while
            // Crashlytics receives the empty string as is.
            String userId = FirebaseBridge.normalize(ArgUtils.getArg(2, args));
            try {
                FirebaseAnalytics analytics = FirebaseBridge.analytics;
                String analyticsUserId = userId.length() != 0 ? userId : null;
                analytics.setUserId(analyticsUserId);
                FirebaseCrashlytics crashlytics = FirebaseBridge.crashlytics;
                // Crashlytics may be absent after a successful init; the id is then set on
                // analytics only, and the call still reports success.
                if (crashlytics != null) {
                    crashlytics.setUserId(userId);
                }
                try {
                    JSONObject result = new JSONObject();
                    result.put("status", "success");
                    result.put("provider", "firebase");
                    result.put("action", "setUserId");
                    result.put("userId", userId);
                    FirebaseBridge.sendResult(result.toString());
                } catch (JSONException e) {
                    FirebaseBridge.sendResult("status=success&provider=firebase&action=setUserId");
                }
            } catch (Throwable e) {
                FirebaseBridge.sendError("setUserId", "set_user_id_error", e.getMessage());
                return -2;
            }
            return 0;
        }

        if ("setuserproperty".equals(action) || "userproperty".equals(action)) {
            if (!FirebaseBridge.ensureInitialized()) {
                FirebaseBridge.sendError("setUserProperty", "init_error", FirebaseBridge.lastError);
                return -2;
            }
            // Argument 2 is the property name (required) and argument 3 its value. An empty value
            // is sent to analytics as null, while the reply echoes "".
            String name = FirebaseBridge.normalize(ArgUtils.getArg(2, args));
            String value = FirebaseBridge.normalize(ArgUtils.getArg(3, args));
            if (name.length() == 0) {
                FirebaseBridge.sendError("setUserProperty", "missing_key",
                        "param2 must be the Firebase user property name");
                return -2;
            }
            try {
                FirebaseAnalytics analytics = FirebaseBridge.analytics;
                String propertyValue = value.length() == 0 ? null : value;
                analytics.setUserProperty(name, propertyValue);
                try {
                    JSONObject result = new JSONObject();
                    result.put("status", "success");
                    result.put("provider", "firebase");
                    result.put("action", "setUserProperty");
                    result.put("name", name);
                    result.put("value", value);
                    FirebaseBridge.sendResult(result.toString());
                } catch (JSONException e) {
                    FirebaseBridge.sendResult("status=success&provider=firebase&action=setUserProperty");
                }
            } catch (Throwable e) {
                FirebaseBridge.sendError("setUserProperty", "set_user_property_error", e.getMessage());
                return -2;
            }
            return 0;
        }

        if ("crashlog".equals(action) || "log".equals(action)) {
            // These Crashlytics branches also need a non-null `crashlytics`. If init succeeded but
            // `crashlytics` is missing, `lastError` may be null, hence the fixed fallback text.
            if (!FirebaseBridge.ensureInitialized() || FirebaseBridge.crashlytics == null) {
                String message = FirebaseBridge.lastError;
                if (message == null) {
                    message = "crashlytics not ready";
                }
                FirebaseBridge.sendError("crashLog", "init_error", message);
                return -2;
            }
            // Argument 2 is required; an empty message is rejected before Crashlytics is called.
            String message = FirebaseBridge.normalize(ArgUtils.getArg(2, args));
            if (message.length() == 0) {
                FirebaseBridge.sendError("crashLog", "missing_message", "param2 must be the log message");
                return -2;
            }
            try {
                FirebaseBridge.crashlytics.log(message);
                try {
                    JSONObject result = new JSONObject();
                    result.put("status", "success");
                    result.put("provider", "firebase");
                    result.put("action", "crashLog");
                    // The reply carries only the message length, not the text itself.
                    result.put("length", message.length());
                    FirebaseBridge.sendResult(result.toString());
                } catch (JSONException e) {
                    FirebaseBridge.sendResult("status=success&provider=firebase&action=crashLog");
                }
                return 0;
            } catch (Throwable e) {
                FirebaseBridge.sendError("crashLog", "crashlytics_log_error", e.getMessage());
                return -2;
            }
        }

        if ("recorderror".equals(action) || "error".equals(action) || "exception".equals(action)) {
            if (!FirebaseBridge.ensureInitialized() || FirebaseBridge.crashlytics == null) {
                String message = FirebaseBridge.lastError;
                if (message == null) {
                    message = "crashlytics not ready";
                }
                FirebaseBridge.sendError("recordError", "init_error", message);
                return -2;
            }
            // The message (argument 2) is required and the detail (argument 3) optional. With
            // message "timeout" and detail "login", the recorded exception text is "timeout |
            // login"; with no detail it is just "timeout".
            String message = FirebaseBridge.normalize(ArgUtils.getArg(2, args));
            String detail = FirebaseBridge.normalize(ArgUtils.getArg(3, args));
            if (message.length() == 0) {
                FirebaseBridge.sendError("recordError", "missing_message", "param2 must be the error message");
                return -2;
            }
            try {
                FirebaseBridge.crashlytics.recordException(new RuntimeException(detail.length() == 0 ? message
                        : message + " | " + detail));
                // The reply goes through `sendSuccess` with an `ErrorRecord` of the two parts, not
                // with the combined exception text.
                FirebaseBridge.sendSuccess("recordError", new ErrorRecord(message, detail));
                return 0;
            } catch (Throwable e) {
                FirebaseBridge.sendError("recordError", "record_error_failed", e.getMessage());
                return -2;
            }
        }

        if ("setcustomkey".equals(action) || "customkey".equals(action)) {
            if (!FirebaseBridge.ensureInitialized() || FirebaseBridge.crashlytics == null) {
                String message = FirebaseBridge.lastError;
                if (message == null) {
                    message = "crashlytics not ready";
                }
                FirebaseBridge.sendError("setCustomKey", "init_error", message);
                return -2;
            }
            // Argument 2 names the key (required) and argument 3 holds the value, which may be
            // empty.
            String key = FirebaseBridge.normalize(ArgUtils.getArg(2, args));
            String value = FirebaseBridge.normalize(ArgUtils.getArg(3, args));
            if (key.length() == 0) {
                FirebaseBridge.sendError("setCustomKey", "missing_key", "param2 must be the custom key name");
                return -2;
            }
            try {
                // Stored as a boolean, whole number or decimal when the value parses as one, else as text.
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    FirebaseBridge.crashlytics.setCustomKey(key, Boolean.parseBoolean(value));
                } else {
                    // Worked cases: "TRUE" is stored as boolean true, "42" as a long, "4.5" or
                    // "1e3" as a double, and "abc" as text. An empty value fails both number
                    // parses and is stored as the empty string.
                    try {
                        FirebaseBridge.crashlytics.setCustomKey(key, Long.parseLong(value));
                    } catch (NumberFormatException notWholeNumber) {
                        try {
                            FirebaseBridge.crashlytics.setCustomKey(key, Double.parseDouble(value));
                        } catch (NumberFormatException notDecimal) {
                            FirebaseBridge.crashlytics.setCustomKey(key, value);
                        }
                    }
                }
                try {
                    JSONObject result = new JSONObject();
                    result.put("status", "success");
                    result.put("provider", "firebase");
                    result.put("action", "setCustomKey");
                    result.put("name", key);
                    // The reply echoes the raw string, not the type it was stored as.
                    result.put("value", value);
                    FirebaseBridge.sendResult(result.toString());
                } catch (JSONException e) {
                    FirebaseBridge.sendResult("status=success&provider=firebase&action=setCustomKey");
                }
                return 0;
            } catch (Throwable e) {
                FirebaseBridge.sendError("setCustomKey", "set_custom_key_error", e.getMessage());
                return -2;
            }
        }

        if ("crash".equals(action) || "forcecrash".equals(action)) {
            if (!FirebaseBridge.ensureInitialized() || FirebaseBridge.crashlytics == null) {
                String message = FirebaseBridge.lastError;
                FirebaseBridge.sendError("crash", "init_error", message == null ? "crashlytics not ready" : message);
                return -2;
            }
            // The success reply is sent before the thread starts, so the caller has it before that
            // thread does anything.
            try {
                JSONObject result = new JSONObject();
                result.put("status", "success");
                result.put("provider", "firebase");
                result.put("action", "crash");
                result.put("message", "crash scheduled");
                FirebaseBridge.sendResult(result.toString());
            } catch (JSONException e) {
                FirebaseBridge.sendResult("status=success&provider=firebase&action=crash");
            }
            // Throws on a new thread named FirebaseForceCrash; the method returns 0 without waiting for it.
            new Thread(() -> { throw new RuntimeException("Test Crash"); }, "FirebaseForceCrash").start();
            return 0;
        }

        // Any other action is reported with its normalized form, e.g. "Foo_Bar" comes back as
        // "foobar".
        FirebaseBridge.sendError(action, "unsupported_action", "Unsupported Firebase action: " + action);
        return -2;
    }

    @Override
    public String reportRevenue(RevenueEvent event) {
        if (context != null) {
            // getApps copies the apps under FirebaseApp's lock, so the emptiness check runs on a snapshot.
            ArrayList<FirebaseApp> apps = new ArrayList<>(FirebaseApp.getApps(context));
            if (!apps.isEmpty()) {
                try {
                    Bundle params = new Bundle();
                    // The event's own parameter map first; the fixed analytics keys below override it.
                    for (java.util.Map.Entry<String, Object> p : event.parameters.entrySet()) {
                        if (p.getValue() instanceof Double) params.putDouble(p.getKey(), (Double) p.getValue());
                        else params.putString(p.getKey(), String.valueOf(p.getValue()));
                    }
                    String eventName = event.name;
                    if ("Purchase".equals(eventName)) {
                        // Value and USD currency are added only for "Purchase". A null
                        // `revenueUsd` throws here and comes back as error:NullPointerException.
                        params.putDouble(FirebaseAnalytics.Param.VALUE, event.revenueUsd.doubleValue());
                        params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
                    }
                    if (event.orderId != null && !event.orderId.isEmpty()) {
                        params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, event.orderId);
                    }
                    if (event.productId != null && !event.productId.isEmpty()) {
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, event.productId);
                    }
                    // Quantity is always included, whatever the event name.
                    params.putDouble(FirebaseAnalytics.Param.QUANTITY, event.quantity);
                    if ("Purchase".equals(eventName)) {
                        // The rename comes after the parameters are built, because the "Purchase"
                        // check above needs the original name; other names pass through unchanged.
                        eventName = FirebaseAnalytics.Event.PURCHASE;
                    }
                    // Uses `FirebaseAnalytics.getInstance` on the stored context rather than
                    // `FirebaseBridge.analytics`, so it does not depend on `invokeProvider` having
                    // initialized anything.
                    FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
                    return "queued";
                } catch (RuntimeException e) {
                    return "error:" + e.getClass().getSimpleName();
                }
            }
        }
        return "not_initialized";
    }

}
