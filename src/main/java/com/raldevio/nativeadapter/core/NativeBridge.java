/*
 * Static entry points that return int result codes and read channel settings. Each getter reads
 * the loaded ChannelConfig or the installed package's info. Each action first checks the static
 * handler. When it is null, the action sends a fixed reply, usually after one second. When it is
 * set, the handler is cast to ProviderShell and the call goes to its login, pay, ad, review,
 * update or stats providers. Call init and setHandler before these entry points. Config getters
 * throw until ChannelConfig.current is loaded.
 */
package com.raldevio.nativeadapter.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.raldevio.nativeadapter.AdAdapter;
import com.raldevio.nativeadapter.AdEventForwarder;
import com.raldevio.nativeadapter.AdManager;
import com.raldevio.nativeadapter.ChannelConfig;
import com.raldevio.nativeadapter.LoginDispatch;
import com.raldevio.nativeadapter.PayDispatch;
import com.raldevio.nativeadapter.ProviderShell;
import com.raldevio.nativeadapter.UnityMessenger;

import ui.SelectPayCallback;
import ui.ShellTask;

import util.ArgUtils;
import support.PayLog;

import app.bridge.LoginProvider;
import app.bridge.PaymentProvider;
import bridge.ReviewAdapter;
import bridge.UpdateAdapter;
import app.bridge.LoginPlugin;
import app.bridge.RevenueEvent;

import app.inject.ConfigLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class NativeBridge
{
    /**
     * Codes shared by every action method: ASYNC when work was handed off and its answer comes
     * later, SKIPPED when there was nothing to do, and ACCEPTED when a synchronous request was
     * taken.
     */
    public static final int RESULT_ASYNC = 0;
    public static final int RESULT_SKIPPED = 1;
    public static final int RESULT_ACCEPTED = 2;
    /**
     * Negative codes report failure: NOT_SUPPORTED when nothing is configured to handle the call,
     * ERROR for bad arguments or a request already in progress.
     */
    public static final int RESULT_NOT_SUPPORTED = -1;
    public static final int RESULT_ERROR = -2;

    /**
     * Set by init; activity() falls back to UnityPlayer.currentActivity while this is null.
     */
    private static Activity activity;
    /**
     * A null handler selects the fixed-reply branch of each action. Once set, every branch that
     * uses it casts it to ProviderShell, so any other Handler implementation raises
     * ClassCastException.
     */
    private static Handler handler;

    /**
     * Filled on first use by packageInfo() and never cleared, so later calls reuse the same
     * snapshot.
     */
    private static PackageInfo installedPackageInfo;

    private NativeBridge() { }

    public static void init(Activity activity)
    {
        NativeBridge.activity = activity;
        UnityMessenger.log("[core] NativeBridge init ok");
    }

    public static void setHandler(Handler handler)
    {
        NativeBridge.handler = handler;
    }

    public static Activity activity()
    {
        return activity != null ? activity : UnityPlayer.currentActivity;
    }

    /**
     * Throws instead of returning defaults, so a getter called before the config loads fails at
     * once rather than reporting false or empty values.
     */
    private static ChannelConfig config()
    {
        ChannelConfig config = ChannelConfig.current;
        if (config == null)
            throw new IllegalStateException("channel config is not loaded");
        return config;
    }

    /**
     * Maps null to an empty string so string getters never hand null back to their caller.
     */
    private static String text(String value)
    {
        return value != null ? value : "";
    }

    /**
     * Synchronized so concurrent first calls query the package manager only once. If the lookup
     * throws, the field stays null and the next call retries.
     */
    private static synchronized PackageInfo packageInfo()
    {
        if (installedPackageInfo == null)
        {
            Context context = activity();
            if (context == null)
                throw new IllegalStateException("Unity activity is not available");
            try
            {
                installedPackageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                throw new IllegalStateException("Installed package is not available", e);
            }
        }
        return installedPackageInfo;
    }

    /**
     * With no activity the runnable runs immediately on the calling thread, ignoring the delay.
     * Otherwise it is posted to the window's decor view and runs on the UI thread after
     * delayMillis.
     */
    private static void postDelayed(Runnable runnable, long delayMillis)
    {
        Activity context = activity();
        if (context == null)
        {
            runnable.run();
            return;
        }

        context.getWindow().getDecorView().postDelayed(runnable, delayMillis);
    }

    // Config
    public static String getEnv()
    {
        return text(config().env);
    }

    public static String getChannelId()
    {
        // Constant value; it does not come from the channel config.
        return "taptap";
    }

    public static String getChannelName()
    {
        return text(config().channelName);
    }

    public static boolean getShowNativeLogin() { return config().showNativeLogin; }

    public static boolean getTestPay() { return config().testPay; }

    public static String getVersionCode()
    {
        PackageInfo packageInfo = packageInfo();
        // From API 28 the long version code is used, which also carries the major version in its
        // high 32 bits; older devices use the int field. A plain version code of 42 yields "42".
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
        return Long.toString(versionCode);
    }

    public static String getVersionName()
    {
        return text(packageInfo().versionName);
    }

    public static String getDefaultLanguage()
    {
        return text(config().defaultLanguage);
    }

    public static boolean getUserPrivacyAgreement()
    {
        return config().userPrivacyAgreement;
    }

    public static String getSupportedLanguages()
    {
        // Joins the configured list with commas, for example en and zh become "en,zh".
        return TextUtils.join(",", config().supportedLanguages);
    }

    public static boolean getAgeGrading() { return config().ageGrading; }

    public static String getPackageName()
    {
        return text(config().packageName);
    }

    public static String getReportUrl()
    {
        return text(config().reportUrl);
    }

    public static String getPrivacyPolicyUrl()
    {
        return text(config().privacyPolicyUrl);
    }

    public static String getUserAgreementUrl()
    {
        return text(config().userAgreementUrl);
    }

    public static String getDownloadUrl()
    {
        return text(config().downloadUrl);
    }

    public static boolean getHealthyGamingAdvice()
    {
        return config().healthyGamingAdvice;
    }

    public static boolean getShowAntiAddictionNotice()
    {
        return config().showAntiAddictionNotice;
    }

    public static String getConnUrl()
    {
        return text(config().connUrl);
    }

    public static boolean getShowDefaultPriceWhenIapPriceUnavailable()
    {
        return config().showDefaultPriceWhenIapPriceUnavailable;
    }

    // Login
    public static boolean getShowVisitorLogin() { return config().showVisitorLogin; }

    /**
     * No providers gives NOT_SUPPORTED, and a single provider is called directly. With several
     * providers, a chooser is shown, listing the configured login providers.
     */
    public static int login(String args)
    {
        Handler current = handler;
        if (current == null)
        {
            UnityMessenger.log("[core] login called, args=" + ArgUtils.preview(args));
            postDelayed(() -> {
                UnityMessenger.send("login", "success:mockUserId");
                UnityMessenger.log("[core] login callback -> success:mockUserId");
            }, 1000);
            return RESULT_ASYNC;
        }

        ProviderShell shell = (ProviderShell) current;
        ArrayList<LoginProvider> providers = shell.loginAdapters;
        if (providers.isEmpty())
            return RESULT_NOT_SUPPORTED;
        if (providers.size() == 1)
        {
            providers.get(0).login(args);
            return RESULT_ASYNC;
        }

        AtomicBoolean choosing = shell.loginPending;
        // Only one login chooser may be open at a time; a call made while the flag is already set
        // returns RESULT_ERROR and shows nothing. The flag itself is passed to the chooser.
        if (!choosing.compareAndSet(false, true))
            return RESULT_ERROR;
        shell.showSelectionDialog("login", shell.config.loginProviders, new LoginDispatch(shell, args), choosing);
        return RESULT_ASYNC;
    }

    // Pay
    public static int startPay(String args)
    {
        Handler current = handler;
        if (current == null)
        {
            UnityMessenger.log("[core] startPay called, args=" + ArgUtils.preview(args));
            postDelayed(() -> {
                UnityMessenger.send("startPay", "paid:orderId=mock_001");
                UnityMessenger.log("[core] startPay callback -> paid:orderId=mock_001");
            }, 1000);
            return RESULT_ASYNC;
        }

        ProviderShell shell = (ProviderShell) current;
        // The fifth argument part names the provider to use. When it is empty, the provider is
        // picked automatically from those that accept the arguments.
        String requested = ArgUtils.part(5, args);
        PayLog.info("Pay", "startPay requested provider=".concat(TextUtils.isEmpty(requested) ? "auto" : requested));
        ArrayList<PaymentProvider> providers = shell.payAdapters;
        String reason;
        if (!TextUtils.isEmpty(requested))
        {
            PaymentProvider match = null;
            // Name matching is exact and case-sensitive; the first provider with that name wins
            // even if others share it.
            for (PaymentProvider provider : providers)
            {
                if (provider.getName().equals(requested))
                {
                    match = provider;
                    break;
                }
            }
            if (match == null)
            {
                PayLog.info("Pay", "requested provider is not configured");
                return RESULT_NOT_SUPPORTED;
            }
            // A named provider that rejects the arguments is not replaced by another one; the call
            // falls through to the shared NOT_SUPPORTED exit.
            if (match.canHandle(args))
            {
                shell.startPayAdapter(match, args);
                return RESULT_ASYNC;
            }
            reason = "provider rejected payment arguments: " + match.getName();
        }
        else
        {
            ArrayList<PaymentProvider> accepting = new ArrayList<>();
            ArrayList<ChannelConfig.ProviderOption> acceptingConfigs = new ArrayList<>();
            // Example: with three providers of which the first and third accept, the chooser gets
            // those two providers and the first and third config entries. With exactly one
            // accepting, it is started with no chooser.
            for (int i = 0; i < providers.size(); i++)
            {
                PaymentProvider provider = providers.get(i);
                if (provider.canHandle(args))
                {
                    accepting.add(provider);
                    // Indexes config.payProviders by the same position as shell.payAdapters,
                    // which relies on both lists having the same order and length.
                    acceptingConfigs.add(shell.config.payProviders.get(i));
                }
            }
            if (!accepting.isEmpty())
            {
                if (accepting.size() == 1)
                {
                    shell.startPayAdapter(accepting.get(0), args);
                    return RESULT_ASYNC;
                }
                AtomicBoolean choosing = shell.payPending;
                // The pay chooser flag is shared with selectPayMethod, so only one of the two
                // choosers can be open at once; a second attempt returns RESULT_ERROR.
                if (!choosing.compareAndSet(false, true))
                    return RESULT_ERROR;
                shell.showSelectionDialog("startPay", acceptingConfigs, new PayDispatch(shell, accepting, args), choosing);
                return RESULT_ASYNC;
            }
            reason = "no provider accepts payment arguments";
        }
        PayLog.info("Pay", reason);
        return RESULT_NOT_SUPPORTED;
    }

    public static int queryIapPrices(String args)
    {
        Handler current = handler;
        if (current == null)
        {
            UnityMessenger.log("[core] queryIapPrices is not implemented, args=" + ArgUtils.preview(args));
            return RESULT_NOT_SUPPORTED;
        }

        // pickPayAdapter may return null, in which case no price query is started.
        PaymentProvider provider = ((ProviderShell) current).pickPayAdapter(args);
        if (provider != null)
            provider.queryPrices();
        return RESULT_NOT_SUPPORTED;
    }

    public static int queryOwnedIap(String args)
    {
        Handler current = handler;
        if (current != null)
            ((ProviderShell) current).pickPayAdapter(args);

        return RESULT_NOT_SUPPORTED;
    }

    public static int selectPayMethod(String args)
    {
        Handler current = handler;
        if (current != null)
        {
            ProviderShell shell = (ProviderShell) current;
            ArrayList<PaymentProvider> providers = shell.payAdapters;
            if (!providers.isEmpty())
            {
                AtomicBoolean choosing = shell.payPending;
                // The flag is claimed before either branch runs, including the single-provider
                // branch that shows no chooser.
                if (!choosing.compareAndSet(false, true))
                    return RESULT_ERROR;
                ChannelConfig config = shell.config;
                // With one provider and skipPaySelectionWhenSingle set, a ShellTask runs on the UI
                // thread instead of the chooser, using the shell's own activity.
                if (providers.size() == 1 && config.skipPaySelectionWhenSingle)
                    shell.activity.runOnUiThread(new ShellTask(3, shell));
                else
                    shell.showSelectionDialog("selectPayMethod", config.payProviders, new SelectPayCallback(shell), choosing);
                return RESULT_ASYNC;
            }
        }

        return RESULT_NOT_SUPPORTED;
    }

    // Ads
    public static int showAd(String args)
    {
        Handler current = handler;
        if (current == null)
        {
            UnityMessenger.log("[core] showAd called, args=" + ArgUtils.preview(args));
            postDelayed(() -> {
                UnityMessenger.send("showAd", "closed");
                UnityMessenger.log("[core] showAd callback -> closed");
            }, 1000);
            return RESULT_ASYNC;
        }

        AdManager ads = ((ProviderShell) current).adManager;
        // Only the first argument part selects the action. An empty part defaults to "rewarded";
        // others are trimmed and lower-cased with Locale.US.
        String action = ArgUtils.split(args)[0];
        String command = TextUtils.isEmpty(action) ? "rewarded" : action.trim().toLowerCase(Locale.US);
        String type;
        // The type is the first of rewarded, interstitial or banner found anywhere in the command,
        // in that order: "Load_Interstitial" becomes command "load_interstitial" with type
        // "interstitial". A command naming none returns RESULT_ERROR.
        if (command.contains("rewarded"))
            type = "rewarded";
        else if (command.contains("interstitial"))
            type = "interstitial";
        else if (command.contains("banner"))
            type = "banner";
        else
            type = null;
        if (type == null)
            return RESULT_ERROR;

        if (command.startsWith("cancel_"))
        {
            // The active map is also the lock guarding both the active and the loaded maps.
            synchronized (ads.pendingRequests)
            {
                AdManager.AdRequestState request = ads.pendingRequests.get(type);
                // With no active request, cancel only drops any preloaded adapter of that type. A
                // finished request returns SKIPPED; otherwise the request is ended first, then its
                // current adapter is cancelled.
                if (request == null)
                {
                    ads.loadedAds.remove(type);
                }
                else
                {
                    if (request.closed)
                        return RESULT_SKIPPED;
                    ads.finishRequest(request);
                    int index = request.providerIndex;
                    // The index is range-checked so a request without a valid current entry, such
                    // as a negative index, cancels no adapter.
                    if (index >= 0 && index < request.providers.size())
                        request.providers.get(index).adapter.cancel();
                }
            }
            return RESULT_ACCEPTED;
        }

        if ("hidebanner".equals(command) || "hide_banner".equals(command))
        {
            AdAdapter banner = ads.activeAdapter;
            if (banner == null)
                return RESULT_SKIPPED;
            // The field is cleared before hide is called, so a second hide request returns SKIPPED
            // instead of hiding the same banner twice.
            ads.activeAdapter = null;
            banner.hide(args, new AdEventForwarder(banner));
            return RESULT_ASYNC;
        }

        // show_rewarded plays the ad preloaded for this type; load_ drops any earlier preload
        AdAdapter preloaded = null;
        synchronized (ads.pendingRequests)
        {
            if ("show_rewarded".equals(command))
                preloaded = ads.loadedAds.remove(type);
            if (command.startsWith("load_"))
                ads.loadedAds.remove(type);
        }
        // show_rewarded needs an adapter from an earlier load of that type; without one it fails
        // rather than loading a new ad.
        if ("show_rewarded".equals(command) && preloaded == null)
            return RESULT_ERROR;

        ArrayList<AdManager.ProviderEntry> matching = new ArrayList<>();
        for (AdManager.ProviderEntry entry : ads.providers)
        {
            // Keeps the order of ads.providers. For a preloaded show, only the entry owning that
            // adapter qualifies, so the ad that was loaded is the one shown.
            if (entry.config.formats.contains(type) && (preloaded == null || entry.adapter == preloaded))
                matching.add(entry);
        }
        if (matching.isEmpty())
            return RESULT_NOT_SUPPORTED;

        synchronized (ads.pendingRequests)
        {
            // At most one request per ad type. The check and the put share one lock so two threads
            // cannot both start a request for the same type.
            if (ads.pendingRequests.containsKey(type))
                return RESULT_ERROR;
            AdManager.AdRequestState request = new AdManager.AdRequestState(args, command, type, matching);
            ads.pendingRequests.put(type, request);
            ads.loadNext(request);
            return RESULT_ASYNC;
        }
    }

    // Review
    public static int requestReview(String args)
    {
        Handler current = handler;
        if (current != null)
        {
            ReviewAdapter review = ((ProviderShell) current).reviewAdapter;
            if (review != null)
                return review.requestReview();
        }

        return RESULT_NOT_SUPPORTED;
    }

    // Update
    public static int requestUpdate(String args)
    {
        Handler current = handler;
        if (current != null)
        {
            UpdateAdapter update = ((ProviderShell) current).updateAdapter;
            if (update != null)
                return update.requestUpdate();
        }

        return RESULT_NOT_SUPPORTED;
    }

    public static int confirmOrder(String args)
    {
        Handler current = handler;
        // With a handler, the confirmation goes to the provider resolved from the arguments. The
        // method reports RESULT_NOT_SUPPORTED whether or not one was found.
        if (current != null)
        {
            PaymentProvider provider = ((ProviderShell) current).findAdapter(args);
            if (provider != null)
                provider.confirmOrder();
            return RESULT_NOT_SUPPORTED;
        }

        // Unlike the other fixed replies, this one is sent at once on the calling thread, not
        // after a delay.
        UnityMessenger.log("[core] confirmOrder called, args=" + ArgUtils.preview(args));
        UnityMessenger.send("confirmOrder", "acked:orderId=mock_001");
        UnityMessenger.log("[core] confirmOrder callback -> acked:orderId=mock_001");
        return RESULT_ASYNC;
    }

    public static int trackAppsFlyerEvent(String args)
    {
        Handler current = handler;
        if (current != null)
        {
            ConfigLoader stats = ((ProviderShell) current).plugins;
            // An empty first argument part returns RESULT_ERROR. No tracker's track method is
            // called on any path here.
            if (ArgUtils.part(1, args).isEmpty())
                return RESULT_ERROR;
            for (LoginPlugin tracker : (List<LoginPlugin>) stats.delegate)
            {
                if ("appsflyer".equals(tracker.getName()))
                    return RESULT_ERROR;
            }
        }

        return RESULT_NOT_SUPPORTED;
    }

    public static int isAppsFlyerConfigured(String args)
    {
        // Reads ChannelConfig.current directly instead of through config(), so an unloaded config
        // gives NOT_SUPPORTED rather than an exception.
        ChannelConfig config = ChannelConfig.current;
        return config != null && config.utilityList.contains("appsflyer")
            ? RESULT_ACCEPTED : RESULT_NOT_SUPPORTED;
    }

    public static int trackEvent(String args)
    {
        Handler current = handler;
        if (current == null)
        {
            UnityMessenger.log("[core] trackEvent is not implemented, args=" + ArgUtils.preview(args));
            return RESULT_NOT_SUPPORTED;
        }

        ConfigLoader stats = ((ProviderShell) current).plugins;
        try
        {
            RevenueEvent event = RevenueEvent.parse(args);
            String name = event.name;
            JSONObject providers = new JSONObject();
            boolean hasMetrix = false;
            boolean accepted = false;
            boolean metrixAccepted = false;
            // Every tracker sees the event. Its result string is stored under its name, and any
            // "queued" result marks the event accepted.
            for (LoginPlugin tracker : (List<LoginPlugin>) stats.delegate)
            {
                String result = tracker.reportRevenue(event);
                providers.put(tracker.getName(), result);
                if ("queued".equals(result))
                    accepted = true;
                if ("metrix".equals(tracker.getName()))
                {
                    metrixAccepted = "queued".equals(result);
                    hasMetrix = true;
                }
            }

            boolean keyEvent;
            switch (name)
            {
                case "purchase_fail":
                case "first_app_open":
                case "tutorial_finish":
                case "first_purchase":
                case "app_open":
                case "tutorial_start":
                case "purchase_success":
                    keyEvent = true;
                    break;
                default:
                    keyEvent = false;
                    break;
            }
            // Key events only count as accepted when Metrix, if configured, queued them
            if (keyEvent && hasMetrix)
                accepted = metrixAccepted;

            JSONObject response = new JSONObject();
            response.put("status", accepted ? "success" : "error");
            response.put("event", name);
            response.put("providers", providers);
            // Tracker results are looked up by their lower-case tracker names, and the response
            // keys keep their own spelling, so appmetrica's result appears under appMetrica. An
            // absent tracker reads "not_configured".
            response.put("metrix", providers.optString("metrix", "not_configured"));
            response.put("appMetrica", providers.optString("appmetrica", "not_configured"));
            response.put("appsflyer", providers.optString("appsflyer", "not_configured"));
            if (!accepted)
                response.put("message", "metrix_or_tracker_rejected_event");
            Log.i("ChannelStats", "event=" + name + " providers=" + providers + " accepted=" + accepted);
            UnityMessenger.send("trackEvent", response.toString());
            return accepted ? RESULT_ASYNC : RESULT_ERROR;
        }
        catch (Exception e)
        {
            // Any exception from parsing, a tracker or JSON building ends here. An error reply
            // with the exception message is sent; if even that cannot be built, a fixed error JSON
            // is sent.
            Log.e("ChannelStats", "trackEvent failed", e);
            try
            {
                JSONObject response = new JSONObject();
                response.put("status", "error");
                response.put("message", e.getMessage());
                UnityMessenger.send("trackEvent", response.toString());
            }
            catch (Exception ignored)
            {
                UnityMessenger.send("trackEvent", "{\"status\":\"error\"}");
            }
            return RESULT_ERROR;
        }
    }

    public static int firebase(String args)
    {
        Handler current = handler;
        if (current != null)
        {
            ConfigLoader stats = ((ProviderShell) current).plugins;
            // The first tracker named firebase handles the whole call, and its return code is
            // passed back. With no such tracker, RESULT_NOT_SUPPORTED is returned.
            for (LoginPlugin tracker : (List<LoginPlugin>) stats.delegate)
            {
                if ("firebase".equals(tracker.getName()))
                    return tracker.invokeProvider(args);
            }
            return RESULT_NOT_SUPPORTED;
        }

        UnityMessenger.log("[core] firebase called, args=" + ArgUtils.preview(args));
        postDelayed(() -> {
            UnityMessenger.send("firebase", "{\"status\":\"success\",\"provider\":\"mock\",\"action\":\"firebase\"}");
            UnityMessenger.log("[core] firebase callback -> {\"status\":\"success\",\"provider\":\"mock\",\"action\":\"firebase\"}");
        }, 1000);
        return RESULT_ASYNC;
    }

    /**
     * Marker interface with no methods. Action methods cast the instance to ProviderShell to reach
     * the providers.
     */
    public interface Handler
    {
    }
}
