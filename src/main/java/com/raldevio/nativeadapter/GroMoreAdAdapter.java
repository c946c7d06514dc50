/*
 * Loads and shows rewarded ads through the k3 ad SDK for the single "rewarded" placement. `loadAd`
 * parses the action and code id, then posts a `RewardedLoadTask` carrying this adapter and the
 * request details to the UI thread. `loadRewardAd` either reuses a cached preloaded ad or sends a
 * new load request; `showAd` then caches the ad for a "load" action or shows it. `pendingAd` marks
 * the one live request: `loadRewardAd`, `showAd`, `fail`, `dispatch` and `cancel` each compare
 * against it and ignore requests that are stale or cancelled. All outcomes go to the listener as
 * (action, status, code id, error).
 */
package com.raldevio.nativeadapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.bridge.LoadFailureTask;
import app.bridge.RewardedLoadTask;
import app.chat.ResultDispatchTask;
import app.tasks.DeferredActionTask;
import util.ArgUtils;

import java.util.HashMap;
import java.util.Locale;

import k3.s0_2;
import k3.s_2;
import k3.u_2;
import k3.v_2;

public final class GroMoreAdAdapter implements AdAdapter {
    private static final String TAG = "GroMoreAdAdapter";

    public Activity activity;
    /**
     * Holds an ad kept from a "load" action, paired with `loadedCodeId`; both are set and cleared
     * together.
     */
    public s0_2 rewardAd;
    public String loadedCodeId;
    /**
     * Volatile because `cancel` and `dismiss` read and replace it before work is posted to the UI
     * thread; comparisons use object identity.
     */
    public volatile PendingAd pendingAd;
    public boolean loading;
    public boolean ready;
    public String startError;

    @Override
    public String getName() {
        return "gromore";
    }

    @Override
    public void init(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean supportsPlacement(String placement) {
        return "rewarded".equals(placement);
    }

    /**
     * `cancelled` is set synchronously by `cancel` and `dismiss`. `opened` is set when `dispatch`
     * receives "opened". `loaded` keeps a request from passing through `showAd` twice.
     */
    public static final class PendingAd {
        public final String action;
        public final String codeId;
        public final String userId;
        public final boolean preload;
        public boolean loaded;
        public volatile boolean cancelled;
        public volatile boolean opened;
        public boolean displayed;
        public final AdEventListener listener;

        public PendingAd(String action, String userId, String codeId, boolean preload, AdEventListener listener) {
            this.action = action;
            this.userId = userId;
            this.codeId = codeId;
            this.preload = preload;
            this.listener = listener;
        }
    }

    @Override
    public void cancel() {
        PendingAd pending = pendingAd;
        // An ad that has already reported "opened" cannot be cancelled, so a showing ad is never
        // dismissed this way.
        if (pending == null || pending.opened) {
            return;
        }
        // Setting the flag at once makes in-flight loads and shows stop. The dismissed event is
        // sent later on the UI thread, only if this request is still current; with no activity, no
        // event is sent.
        pending.cancelled = true;
        runOnUiThread(() -> {
            if (pendingAd != pending) {
                return;
            }
            pendingAd = null;
            pending.listener.onEvent(pending.action, "dismissed", pending.codeId, "");
        });
    }

    @Override
    public void dismiss() {
        PendingAd pending = pendingAd;
        if (pending == null) {
            return;
        }
        // Unlike `cancel`, this ignores `opened` and sends no event to the listener.
        pending.cancelled = true;
        pendingAd = null;
    }

    @Override
    public void destroy() {
        // Clears all state without notifying a pending listener.
        activity = null;
        pendingAd = null;
        rewardAd = null;
        loadedCodeId = null;
    }

    @Override
    public void loadAd(String args, AdEventListener listener) {
        String action = ArgUtils.getArg(1, args).trim();
        String codeId = ArgUtils.getArg(2, args).trim();
        // Case-insensitive prefix test: "loadRewarded" or "LOAD" preloads, while "showRewarded"
        // loads and then shows.
        boolean preload = action.toLowerCase(Locale.US).startsWith("load");
        Activity current = activity;
        if (current == null) {
            // Reported at once with an empty code id, because no UI thread is available to post
            // the load.
            listener.onEvent(action, "error", "", "activity_missing");
            return;
        }
        current.runOnUiThread(new RewardedLoadTask(this, listener, action, codeId, preload));
    }

    public void loadRewardAd(PendingAd pending) {
        // Bails out when the request has been replaced or cancelled, or the activity has gone.
        if (pendingAd != pending || pending.cancelled || activity == null) return;
        // A preloaded ad for the same code id is shown instead of loading a new one.
        if (rewardAd != null && pending.codeId.equals(loadedCodeId) && rewardAd.getMediationManager() != null && rewardAd.getMediationManager().isReady()) {
            // The cached ad is taken and the cache cleared, so one preloaded ad is shown at most
            // once.
            s0_2 ad = rewardAd;
            rewardAd = null;
            loadedCodeId = null;
            showAd(pending, ad);
            return;
        }
        // A cached ad for a different code id, or one not ready, is discarded before the new load.
        rewardAd = null;
        loadedCodeId = null;
        try {
            s_2 adType = s_2.UNKNOWN;
            String adUnitId = pending.codeId;
            HashMap<String, Object> mediaExtra = new HashMap<>();
            String userId = pending.userId;
            o3.g_2 rewardConfig = new o3.g_2();
            rewardConfig.a = false;
            rewardConfig.b = false;
            rewardConfig.g = false;
            rewardConfig.e = 0.0f;
            rewardConfig.f = false;
            rewardConfig.h = mediaExtra;
            rewardConfig.i = false;
            rewardConfig.j = userId;
            rewardConfig.c = "";
            rewardConfig.d = 0;
            rewardConfig.k = false;
            rewardConfig.l = 80.0f;
            rewardConfig.m = 80.0f;
            rewardConfig.n = null;
            // Every request field is fixed except the code id (`request.a`) and the user id
            // (`rewardConfig.j`); the extra map passed in is empty.
            k3.b_2 request = new k3.b_2();
            request.a = adUnitId;
            request.f = 1;
            request.g = true;
            request.h = false;
            request.i = false;
            request.b = 640;
            request.c = 320;
            request.d = 0.0f;
            request.e = 0.0f;
            request.j = null;
            request.k = "defaultUser";
            request.l = 1;
            request.n = 0;
            request.o = true;
            request.p = null;
            request.q = 0;
            request.r = null;
            request.t = null;
            request.u = null;
            request.v = null;
            request.m = 0;
            request.s = null;
            request.w = null;
            request.x = adType;
            request.A = null;
            request.z = 0;
            request.y = rewardConfig;
            v_2.a().createAdNative(activity).loadRewardVideoAd(request, new AdLoader(this, pending));
        } catch (RuntimeException e) {
            // Only a RuntimeException raised while building or sending the request is caught here;
            // a null message yields "gromore_load_failed:".
            String message = e.getMessage();
            fail(pending, "gromore_load_failed:" + (message == null ? "" : message));
        }
    }

    public void showAd(PendingAd pending, s0_2 loadedAd) {
        if (pendingAd != pending || pending.cancelled || pending.loaded) return;
        if (loadedAd == null) {
            fail(pending, "gromore_ad_missing");
            return;
        }
        if (loadedAd.getMediationManager() == null || !loadedAd.getMediationManager().isReady()) {
            fail(pending, "gromore_ad_not_ready");
            return;
        }
        pending.loaded = true;
        // For a preload, the ad is cached and `pendingAd` cleared, so the next `loadAd` for this
        // code id shows the cached ad.
        if (pending.preload) {
            rewardAd = loadedAd;
            loadedCodeId = pending.codeId;
            pendingAd = null;
            pending.listener.onEvent(pending.action, "loaded", pending.codeId, "");
            return;
        }
        pending.listener.onEvent(pending.action, "loaded", pending.codeId, "");
        loadedAd.setRewardAdInteractionListener(new FailTimeout(this, pending));
        // Checked again because the listener called just before may have called `cancel`, which
        // sets this flag at once.
        if (pending.cancelled) return;
        try {
            loadedAd.showRewardVideoAd(activity);
        } catch (RuntimeException e) {
            String message = e.getMessage();
            fail(pending, "gromore_show_failed:" + (message == null ? "" : message));
        }
    }

    public void fail(PendingAd pending, String error) {
        // Only the current request is failed; clearing `pendingAd` makes later callbacks for it
        // no-ops.
        if (pendingAd != pending) return;
        pendingAd = null;
        pending.listener.onEvent(pending.action, "error", pending.codeId, error);
        Log.e(TAG, error);
        UnityMessenger.log("[gromore] " + error);
    }

    public static void dispatch(GroMoreAdAdapter adapter, PendingAd pending, String status) {
        if (adapter.pendingAd != pending || pending.cancelled) return;
        // Recording "opened" makes later `cancel` calls do nothing for this request.
        if ("opened".equals(status)) pending.opened = true;
        pending.listener.onEvent(pending.action, status, pending.codeId, "");
    }

    public void runOnUiThread(Runnable runnable) {
        // The runnable is dropped without notice when there is no activity.
        Activity current = activity;
        if (current != null) {
            current.runOnUiThread(runnable);
        }
    }

    public String stringResource(String name) {
        Context current = activity;
        if (current == null) return "";
        // `getIdentifier` returns 0 for an unknown name, which yields ""; found values are
        // trimmed.
        int id = current.getResources().getIdentifier(name, "string", current.getPackageName());
        return id == 0 ? "" : current.getString(id).trim();
    }

    /** Load listener: a failure goes to LoadFailureTask, a loaded ad to showAd through ResultDispatchTask. */
    public static final class AdLoader implements u_2.g_2 {
        public final GroMoreAdAdapter adapter;
        public final PendingAd pending;

        public AdLoader(GroMoreAdAdapter adapter, PendingAd pending) {
            this.adapter = adapter;
            this.pending = pending;
        }

        @Override public void onError(int code, String message) {
            adapter.runOnUiThread(new LoadFailureTask(this, pending, code, message));
        }

        @Override public void onRewardVideoAdLoad(s0_2 ad) {
            adapter.runOnUiThread(new ResultDispatchTask(this, pending, ad, 2));
        }
    }

    /** Interaction listener of a shown ad: opened, rewarded, closed; a video error fails the request. */
    public static final class FailTimeout implements s0_2.a_2 {
        public final GroMoreAdAdapter adapter;
        public final PendingAd pending;

        public FailTimeout(GroMoreAdAdapter adapter, PendingAd pending) {
            this.adapter = adapter;
            this.pending = pending;
        }

        @Override public void onAdShow() { dispatch(adapter, pending, "opened"); }

        @Override public void onRewardVerify() { dispatch(adapter, pending, "rewarded"); }

        @Override public void onAdClose() {
            dispatch(adapter, pending, "closed");
            // The closed ad ends the request, so the next one is not refused as busy.
            if (adapter.pendingAd == pending) adapter.pendingAd = null;
        }

        @Override public void onVideoError() {
            adapter.runOnUiThread(new DeferredActionTask(10, this, pending));
        }
    }
}
