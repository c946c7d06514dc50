/*
 * Runs one rewarded-ad request: it resolves a nine-digit ad unit id and stores the request as the
 * adapter's single pending ad. It then loads at once, leaves the request for a start already under
 * way, or initialises and starts the ad SDK itself. The adapter's pendingAd, loading, ready and
 * startError fields are shared with the start and failure tasks, and startError holds the message of
 * a failed start. Failures reach the callback as error events, either directly or through
 * adapter.fail.
 */
package app.bridge;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.raldevio.nativeadapter.AdAdapter.AdEventListener;
import com.raldevio.nativeadapter.GroMoreAdAdapter;
import com.raldevio.nativeadapter.GroMoreAdapterHolder;

import java.util.HashMap;

public final class RewardedLoadTask implements Runnable {
    public final GroMoreAdAdapter adapter;
    public final AdEventListener callback;
    public final String action;
    public final String placement;
    public final boolean preload;

    public RewardedLoadTask(GroMoreAdAdapter adapter, AdEventListener callback, String action, String placement, boolean preload) {
        this.adapter = adapter;
        this.callback = callback;
        this.action = action;
        this.placement = placement;
        this.preload = preload;
    }

    @Override public void run() {
        // Only one request may be pending at a time, and a second one is refused with a busy error
        // rather than replacing the first.
        if (adapter.pendingAd != null) {
            callback.onEvent(action, "error", "", "gromore_rewarded_request_busy");
            return;
        }
        String codeId;
        // A placement that is itself 1 followed by eight digits is used directly as the ad unit
        // id.
        if (placement.matches("1[0-9]{8}")) {
            codeId = placement;
        } else {
            // Placement-specific ad unit id first, then the default one
            String resourceSuffix = placement.replaceAll("[^A-Za-z0-9_]", "_");
            if (!resourceSuffix.isEmpty()) {
                codeId = adapter.stringResource("gromore_rewarded_ad_unit_id_".concat(resourceSuffix));
                if (TextUtils.isEmpty(codeId)) {
                    codeId = adapter.stringResource("gromore_rewarded_ad_unit_id");
                }
            } else {
                codeId = adapter.stringResource("gromore_rewarded_ad_unit_id");
            }
        }
        if (!codeId.matches("1[0-9]{8}")) {
            // An empty id or a REPLACE_WITH_ placeholder is reported as missing; any other value
            // not matching 1 plus eight digits is reported as invalid.
            String error = TextUtils.isEmpty(codeId) || codeId.startsWith("REPLACE_WITH_") ? "gromore_rewarded_ad_unit_id_missing" : "gromore_rewarded_ad_unit_id_invalid_expected_1xxxxxxxx";
            Log.e("GroMoreAdAdapter", error + " placement=" + placement + " codeId=" + codeId);
            callback.onEvent(action, "error", codeId, error);
            return;
        }
        GroMoreAdAdapter.PendingAd pending = new GroMoreAdAdapter.PendingAd(action, "", codeId, preload, callback);
        // The request is stored before any load or start, so the start tasks can find it in
        // adapter.pendingAd.
        adapter.pendingAd = pending;
        if (adapter.loading) {
            adapter.loadRewardAd(pending);
            return;
        }
        // A non-null startError is the message left by a failed start, so the new request is failed
        // below with that same text.
        String startError = adapter.startError;
        if (startError == null) {
            // A start already in progress picks up the pending request
            if (adapter.ready) {
                return;
            }
            String appId = adapter.stringResource("gromore_app_id");
            // The app id must be 5 followed by six digits; anything else fails the request as
            // missing.
            if (!appId.matches("5[0-9]{6}")) {
                startError = "gromore_app_id_missing";
            } else {
                try {
                    k3.d_2.a_2 configBuilder = new k3.d_2.a_2();
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    configBuilder.a = appId;
                    configBuilder.b = adapter.stringResource("app_name");
                    configBuilder.e = true;
                    configBuilder.d = false;
                    configBuilder.c = true;
                    Long startTimestamp = elapsedRealtime;
                    if (configBuilder.f == null) {
                        configBuilder.f = new HashMap<>();
                    }
                    configBuilder.f.put("csj_b_st_ts", startTimestamp);
                    k3.o_2 config = new k3.o_2(configBuilder);
                    k3.v_2.b(adapter.activity.getApplicationContext(), config);
                    // ready is set before the start call, so a task arriving in the meantime
                    // returns early instead of starting a second time.
                    adapter.ready = true;
                    GroMoreAdapterHolder startCallback = new GroMoreAdapterHolder(adapter);
                    if (k3.v_2.a == null) {
                        throw new IllegalArgumentException("TTAdConfig is null, please exec TTAdSdk.init before TTAdSdk.start.");
                    }
                    k3.v_2.b_2.a.yb(k3.w_2.a(), k3.v_2.a, startCallback);
                    return;
                } catch (RuntimeException error) {
                    // ready is cleared so a later request can try to initialise again, and the
                    // exception text is appended to gromore_init_failed:.
                    adapter.ready = false;
                    String message = error.getMessage();
                    startError = "gromore_init_failed:".concat(message != null ? message : "");
                }
            }
        }
        adapter.fail(pending, startError);
    }
}
