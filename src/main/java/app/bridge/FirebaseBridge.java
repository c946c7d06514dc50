/*
 * Sets up Firebase once and reports results back to the host as JSON callbacks. ensureInitialized reuses
 * an existing Firebase app or builds options from string resources. It then enables Analytics
 * collection and turns Crashlytics collection on only for non-debuggable builds. initialized,
 * lastError, initSource and the stored Analytics and Crashlytics instances are written under lock.
 * The other helpers read trimmed resources, treat REPLACE_WITH_ values as blank, format success
 * and error callbacks, and turn a JSON object into a Bundle.
 */
package app.bridge;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.raldevio.nativeadapter.UnityMessenger;
import com.raldevio.nativeadapter.core.NativeBridge;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseBridge {
    private static final String PROVIDER = "firebase";

    /**
     * Activity used for initialisation; when null, NativeBridge.activity() is asked instead.
     */
    public static Activity activity;
    /**
     * Guards initialized, lastError, initSource and the analytics and crashlytics fields.
     */
    public static final Object lock = new Object();

    public static boolean initialized;
    /**
     * Text of the latest init failure, reset to null after a successful init.
     */
    public static String lastError;
    /**
     * Records whether the options were built here from resources or a Firebase app already
     * existed.
     */
    public static String initSource;

    public static boolean ensureInitialized() {
        synchronized (lock) {
            if (initialized) {
                return true;
            }
        }

        Activity current = activity != null ? activity : NativeBridge.activity();
        if (current == null) {
            setInitError("Unity activity is null");
            return false;
        }

        try {
            ArrayList<FirebaseApp> apps;
            // The existing apps are copied (getApps takes FirebaseApp's own lock). An empty list means no
            // Firebase app exists yet, so options are built from resources; otherwise the existing
            // app is used.
            apps = new ArrayList<>(FirebaseApp.getApps(current.getApplicationContext()));
            if (apps.isEmpty()) {
                FirebaseOptions options = buildOptions(current);
                if (options == null) {
                    // buildOptions has already recorded the error.
                    return false;
                }
                FirebaseApp.initializeApp(current.getApplicationContext(), options);
                synchronized (lock) {
                    initSource = "manual_resources";
                }
            } else {
                synchronized (lock) {
                    initSource = "google_services_or_existing_app";
                }
            }

            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(current.getApplicationContext());
            analytics.setAnalyticsCollectionEnabled(true);

            // Debuggable builds get Crashlytics collection turned off.
            boolean debuggable = (current.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCrashlyticsCollectionEnabled(!debuggable);
            synchronized (lock) {
                FirebaseBridge.analytics = analytics;
                FirebaseBridge.crashlytics = crashlytics;
                initialized = true;
                lastError = null;
            }

            UnityMessenger.log("[google][firebase] init success, source=" + initSource + ", crashlyticsEnabled=" + !debuggable);
            return true;
        } catch (Throwable t) {
            String message = t.getMessage();
            setInitError("Firebase init exception: " + (message == null ? "" : message));
            return false;
        }
    }

    /**
     * Each value is looked up first under its standard resource name, then under a
     * firebase_manual_ name. App id, API key and project id are required, and if any is blank or a
     * placeholder the error is recorded and null is returned. Sender id, storage bucket and
     * database URL are passed as null when blank.
     */
    public static FirebaseOptions buildOptions(Activity activity) {
        String googleApplicationId = resolveString(activity, "google_app_id", "firebase_manual_google_app_id");
        String apiKey = resolveString(activity, "google_api_key", "firebase_manual_api_key");
        String projectId = resolveString(activity, "project_id", "firebase_manual_project_id");

        if (isBlank(googleApplicationId) || isBlank(apiKey) || isBlank(projectId)) {
            setInitError("Fill firebase_manual_google_app_id, firebase_manual_api_key and firebase_manual_project_id, or add launcher/google-services.json");
            return null;
        }

        String gcmSenderId = resolveString(activity, "gcm_defaultSenderId", "firebase_manual_gcm_sender_id");
        String storageBucket = resolveString(activity, "google_storage_bucket", "firebase_manual_storage_bucket");
        String databaseUrl = resolveString(activity, "firebase_database_url", "firebase_manual_database_url");

        // App id, API key, database URL, sender id, storage bucket, then project id; no GA tracking id.
        return new FirebaseOptions.Builder()
                .setApplicationId(googleApplicationId)
                .setApiKey(apiKey)
                .setDatabaseUrl(isBlank(databaseUrl) ? null : databaseUrl)
                .setGcmSenderId(isBlank(gcmSenderId) ? null : gcmSenderId)
                .setStorageBucket(isBlank(storageBucket) ? null : storageBucket)
                .setProjectId(projectId).build();
    }

    /**
     * Returns the primary value unless it is blank or a placeholder; otherwise it returns the
     * fallback as read, which may itself be empty or a placeholder.
     */
    public static String resolveString(Activity activity, String primaryName, String fallbackName) {
        String primary = readResource(activity, primaryName);
        if (!isBlank(primary)) {
            return primary;
        }
        return readResource(activity, fallbackName);
    }

    /**
     * Looks up a string resource by name. An unknown name (id 0) or any exception gives an empty
     * string, and found values are trimmed.
     */
    public static String readResource(Activity activity, String name) {
        try {
            int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
            if (id == 0) {
                return "";
            }
            return normalize(activity.getResources().getString(id));
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The callback adds its fields after status, provider and action, so it can overwrite them. If
     * writing fails with JSONException, a query-style string with only status, provider and action
     * is sent instead.
     */
    public static void sendSuccess(String action, JsonCallback fields) {
        try {
            JSONObject result = new JSONObject();
            result.put("status", "success");
            result.put("provider", PROVIDER);
            result.put("action", action);
            fields.write(result);
            sendResult(result.toString());
        } catch (JSONException error) {
            sendResult("status=success&provider=" + PROVIDER + "&action=" + action);
        }
    }

    /**
     * A null message is sent as an empty string, and the fallback text leaves the message out.
     */
    public static void sendError(String action, String code, String message) {
        try {
            JSONObject result = new JSONObject();
            result.put("status", "error");
            result.put("provider", PROVIDER);
            result.put("action", action);
            result.put("code", code);
            result.put("message", message == null ? "" : message);
            sendResult(result.toString());
        } catch (JSONException error) {
            sendResult("status=error&provider=" + PROVIDER + "&action=" + action + "&code=" + code);
        }
    }

    /**
     * Success and error callbacks, including the token result, all pass through here.
     */
    public static void sendResult(String message) {
        UnityMessenger.send("firebase", message);
        UnityMessenger.log("[google][firebase] callback -> " + message);
    }

    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    public static boolean isBlank(String value) {
        String safe = normalize(value);
        // Values that start with REPLACE_WITH_ count as blank, so unfilled placeholders are
        // treated as missing.
        return safe.length() == 0 || safe.startsWith("REPLACE_WITH_");
    }

    /**
     * Clears initialized as well as storing the message, so the next ensureInitialized call runs again.
     */
    public static void setInitError(String message) {
        synchronized (lock) {
            initialized = false;
            lastError = message;
        }
        UnityMessenger.log("[google][firebase] " + (message == null ? "" : message));
    }

    /**
     * A null or blank string gives an empty Bundle, and malformed JSON throws JSONException to the
     * caller.
     */
    public static Bundle toBundle(String parametersJson) throws JSONException {
        Bundle bundle = new Bundle();
        String payload = normalize(parametersJson);
        if (payload.length() == 0) return bundle;
        JSONObject json = new JSONObject(payload);
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (key == null || key.length() == 0 || value == null || value == JSONObject.NULL) continue;
            // Integers and longs are stored as long values and other numbers as doubles, so 3
            // becomes 3L and 2.5 stays 2.5. Booleans and everything else, nested objects included,
            // are stored as strings.
            if (value instanceof Integer || value instanceof Long) {
                bundle.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putString(key, String.valueOf(value));
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    /**
     * Lets sendSuccess callers add their own fields to the result object.
     */
    public interface JsonCallback {
        void write(JSONObject json) throws JSONException;
    }

    /**
     * Set together under lock when initialisation succeeds, and null until then.
     */
    public static FirebaseAnalytics analytics;
    public static FirebaseCrashlytics crashlytics;
}
