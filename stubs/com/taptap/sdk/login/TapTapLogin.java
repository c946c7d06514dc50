// Stand-in for TapTap sign-in (the TapTap SDK is not served): no UI or network; the answer is posted
// to the main thread and built from the inputs (open id from the init client id, token with the
// requested scopes). Test hook: set nextOutcome to "cancel" or to an error message before a login.
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TapTapLogin {
    /** Test hook, used once: "cancel" cancels the next login, any other text fails it with that message. */
    public static volatile String nextOutcome;

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback callback) {
        final String outcome = nextOutcome;
        nextOutcome = null;
        final TapTapSdkOptions options = TapTapSdk.options;
        new Handler(Looper.getMainLooper()).post(() -> {
            if ("cancel".equals(outcome)) {
                callback.onCancel();
            } else if (outcome != null) {
                callback.onFail(new TapTapException(outcome));
            } else if (options == null) {
                callback.onFail(new TapTapException("TapTapSdk is not initialized"));
            } else {
                String openId = UUID.nameUUIDFromBytes(options.clientId.getBytes(StandardCharsets.UTF_8)).toString();
                callback.onSuccess(new TapTapAccount(openId,
                        new TapTapAccount.AccessToken(UUID.randomUUID().toString(), scopes.clone())));
            }
        });
    }
}
