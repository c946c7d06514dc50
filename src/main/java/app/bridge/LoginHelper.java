/*
 * Runs a TapTap login on the UI thread and turns every outcome into a JSON string passed to UnityMessenger.send
 * under the "login" key. startLogin picks an activity and merges the requested scopes with the
 * defaults configured in SdkInitializer. It then calls TapTapLogin.loginWithScopes, and every
 * callback path ends in finishLogin or failLogin, both of which clear loginInProgress under lock.
 * Account fields are read by reflection through callGetter, so a getter that is missing or fails
 * just yields null and that field is left out. toJsonValue flattens arrays and iterables into
 * JSONArray, converting each element recursively.
 */
package app.bridge;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.raldevio.nativeadapter.UnityMessenger;
import com.raldevio.nativeadapter.core.NativeBridge;

import util.ArgUtils;

import java.lang.reflect.Array;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TapTap 账号登录辅助类
 *
 * Java 补助：
 * - 反射工具：通过 getter 名读取账号信息。
 * - JSON：构建成功/错误回调内容。
 * - Array/Iterable：处理 accessToken 里的数组/集合，便于序列化。
 */
public final class LoginHelper {

    /**
     * Guards loginInProgress; finishLogin and failLogin both take it before clearing the flag.
     */
    public static final Object lock = new Object();
    public static boolean loginInProgress = false;

    /**
     * Scopes are resolved on the caller's thread, and only the SDK call runs on the UI thread.
     * With no activity, the error is reported at once and nothing is posted.
     */
    public static void startLogin(final String scopes) {
        final Activity activity = resolveActivity();
        if (activity == null) {
            failLogin("activity_missing", "Unity activity is null");
            return;
        }
        final String mergedScopes = resolveScopes(scopes);
        // Never empty, because buildScopeArray always ends up holding at least one profile scope.
        final String[] scopeArray = buildScopeArray(mergedScopes);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Joins the scopes for the log text only; for example
                    // ["public_profile","user_friends"] gives "public_profile,user_friends".
                    String scopeText = "";
                    if (scopeArray != null && scopeArray.length != 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < scopeArray.length; i++) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append(scopeArray[i]);
                        }
                        scopeText = sb.toString();
                    }
                    UnityMessenger.log("[taptap] start login, scopes=" + scopeText);

                    TapTapLogin.loginWithScopes(activity, scopeArray, new TapTapCallback() {
                        @Override
                        public void onSuccess(Object account) {
                            try {
                                JSONObject root = new JSONObject();
                                root.put("status", "success");
                                root.put("provider", "taptap");

                                // Echoes the requested scopes from scopeArray, not scopes read
                                // back from the account.
                                JSONArray scopeJson = new JSONArray();
                                if (scopeArray != null) {
                                    for (int i = 0; i < scopeArray.length; i++) {
                                        scopeJson.put(scopeArray[i]);
                                    }
                                }
                                root.put("scopes", scopeJson);

                                // A null account leaves only status, provider and scopes in the
                                // payload.
                                addAccountInfo(root, (TapTapAccount) account);
                                finishLogin(root.toString());
                            } catch (JSONException e) {
                                // A JSON build failure turns the success into a payload_error
                                // report that carries the exception message.
                                failLogin("payload_error", e.getMessage());
                            }
                        }

                        @Override
                        public void onFail(TapTapException exception) {
                            // A null exception still produces an error report, with an empty
                            // message.
                            failLogin("login_failed", exception == null ? "" : exception.getMessage());
                        }

                        @Override
                        public void onCancel() {
                            try {
                                JSONObject root = new JSONObject();
                                root.put("status", "cancel");
                                root.put("provider", "taptap");
                                finishLogin(root.toString());
                            } catch (JSONException e) {
                                // Falls back to a plain non-JSON string if building the cancel
                                // object throws.
                                finishLogin("status=cancel");
                            }
                        }
                    });
                } catch (Throwable t) {
                    // Covers failures while building the log text or inside loginWithScopes
                    // itself.
                    failLogin("login_exception", t.getMessage());
                }
            }
        });
    }

    /**
     * Prefers SdkInitializer.currentActivity and falls back to NativeBridge.activity(); the result
     * may still be null.
     */
    private static Activity resolveActivity() {
        Activity active = SdkInitializer.currentActivity;
        if (active == null) {
            active = NativeBridge.activity();
        }
        return active;
    }

    /**
     * Uses the text from ArgUtils.getArgString when it is non-empty. Otherwise it uses
     * SdkInitializer.loginScopes, read under SdkInitializer.lock, or "public_profile" when that is
     * empty. Whitespace-only results are also replaced by "public_profile", so the result is never
     * blank.
     */
    private static String resolveScopes(String scopes) {
        String merged = ArgUtils.getArgString(1, scopes);
        if (merged.length() == 0) {
            synchronized (SdkInitializer.lock) {
                if (SdkInitializer.loginScopes != null && SdkInitializer.loginScopes.length() != 0) {
                    merged = SdkInitializer.loginScopes;
                } else {
                    merged = "public_profile";
                }
            }
        }
        if (merged == null || merged.trim().length() == 0) {
            merged = "public_profile";
        }
        return merged;
    }

    /**
     * Splits on runs of commas, semicolons and whitespace, drops empty pieces, and keeps
     * first-seen order without duplicates. For example, " user_friends;user_friends" gives
     * [user_friends], then public_profile is appended because neither public_profile nor
     * basic_info is present.
     */
    private static String[] buildScopeArray(String scopes) {
        LinkedHashSet<String> scopeSet = new LinkedHashSet<String>();
        String[] parts = scopes.split("[,;\\s]+");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            String trimmed = part == null ? "" : part.trim();
            if (trimmed.length() > 0) {
                scopeSet.add(trimmed);
            }
        }
        if (!scopeSet.contains("public_profile") && !scopeSet.contains("basic_info")) {
            scopeSet.add("public_profile");
        }
        return scopeSet.toArray(new String[scopeSet.size()]);
    }

    /**
     * Used for success and cancel outcomes; the flag is cleared before the payload goes to UnityMessenger.send.
     */
    public static void finishLogin(String payload) {
        synchronized (lock) {
            loginInProgress = false;
        }
        UnityMessenger.send("login", payload);
        // 回调内容可能含 accessToken，不写入日志
        UnityMessenger.log("[taptap] login callback");
    }

    /**
     * Reports first and clears loginInProgress afterwards, the reverse of finishLogin's order.
     */
    public static void failLogin(String code, String message) {
        reportError(code, message);
        synchronized (lock) {
            loginInProgress = false;
        }
    }

    /**
     * A null message is stored as empty text. If JSON building throws, a query-style string is
     * sent instead, such as "status=error&code=login_failed".
     */
    public static void reportError(String code, String message) {
        try {
            JSONObject root = new JSONObject();
            root.put("status", "error");
            root.put("provider", "taptap");
            root.put("code", code);
            root.put("message", message == null ? "" : message);
            UnityMessenger.send("login", root.toString());
        } catch (JSONException e) {
            UnityMessenger.send("login", "status=error&code=" + code);
        }
    }

    /**
     * Each profile field comes from the account's own getter, or from the getUserInfo object when
     * that returns null; keys with neither value are omitted.
     */
    public static void addAccountInfo(JSONObject root, TapTapAccount account) throws JSONException {
        if (account == null) {
            return;
        }
        Object userInfo = callGetter(account, "getUserInfo");
        putValueOrFallback(root, "openId", callGetter(account, "getOpenId"), callGetter(userInfo, "getOpenId"));
        putValueOrFallback(root, "unionId", callGetter(account, "getUnionId"), callGetter(userInfo, "getUnionId"));
        putValueOrFallback(root, "name", callGetter(account, "getName"), callGetter(userInfo, "getName"));
        putValueOrFallback(root, "avatar", callGetter(account, "getAvatar"), callGetter(userInfo, "getAvatar"));

        Object accessToken = callGetter(account, "getAccessToken");
        if (accessToken != null) {
            String[] getters = {
                    "getKid",
                    "getTokenType",
                    "getMacKey",
                    "getMacAlgorithm",
                    "getScopes",
                    "getAccessToken"
            };
            JSONObject tokenJson = new JSONObject();
            for (int i = 0; i < getters.length; i++) {
                Object value = callGetter(accessToken, getters[i]);
                if (value != null) {
                    String key = getters[i];
                    // Derives the JSON key by dropping "get" and lowercasing the next letter with
                    // Locale.US; for example, getMacAlgorithm becomes macAlgorithm.
                    if (key != null && key.startsWith("get") && key.length() > 3) {
                        key = key.substring(3);
                        key = key.substring(0, 1).toLowerCase(Locale.US) + key.substring(1);
                    }
                    tokenJson.put(key, toJsonValue(value));
                }
            }
            // When no getter produced a value, the token's String.valueOf text is kept under raw,
            // so accessToken is never an empty object.
            if (tokenJson.length() == 0) {
                tokenJson.put("raw", String.valueOf(accessToken));
            }
            root.put("accessToken", tokenJson);
        }
    }

    /**
     * Primary wins whenever it is non-null, even if it is empty text; the key is written only when
     * one of the two values is non-null.
     */
    public static void putValueOrFallback(JSONObject root, String key, Object primary, Object fallback) throws JSONException {
        Object value = primary == null ? fallback : primary;
        if (value != null) {
            root.put(key, toJsonValue(value));
        }
    }

    /**
     * Looks up a public no-argument method by name, including inherited ones, and invokes it. Any
     * failure, whether the method is missing, access is denied or the getter throws, yields null.
     */
    public static Object callGetter(Object source, String method) {
        if (source == null || method == null) {
            return null;
        }
        try {
            return source.getClass().getMethod(method).invoke(source);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * JSON types, strings, numbers and booleans pass through unchanged. Arrays, primitive ones
     * included via java.lang.reflect.Array, and Iterables become a JSONArray with each element
     * converted recursively. For example, int[] {1,2} becomes [1,2] through boxed Integers, and
     * null elements become JSONObject.NULL.
     */
    public static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject) {
            return value;
        }
        if (value instanceof JSONArray) {
            return value;
        }
        if (value instanceof String) {
            return value;
        }
        if (value instanceof Number) {
            return value;
        }
        if (value instanceof Boolean) {
            return value;
        }
        Class<?> type = value.getClass();
        if (type.isArray()) {
            JSONArray arr = new JSONArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                arr.put(toJsonValue(Array.get(value, i)));
            }
            return arr;
        }
        if (value instanceof Iterable) {
            JSONArray arr = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                arr.put(toJsonValue(item));
            }
            return arr;
        }
        // Maps and any other object end up as their String.valueOf text.
        return String.valueOf(value);
    }
}
