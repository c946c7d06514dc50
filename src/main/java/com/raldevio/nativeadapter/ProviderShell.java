/*
 * Builds a channel's login, pay, ad, review and update adapters, and lets the user pick a
 * provider. The constructor creates adapters in config order, so index i in config.loginProviders
 * or config.payProviders matches index i in loginAdapters or payAdapters. showSelectionDialog
 * shows the showPaySheet bottom sheet or an AlertDialog and passes the picked index to a
 * ChoiceSink such as LoginDispatch or PayDispatch. findAdapter and pickPayAdapter resolve a pay
 * adapter. startPayAdapter starts it with a ResultForwarder and records currentProvider. The
 * static helpers build JSON status bodies for UnityMessenger.send.
 */
package com.raldevio.nativeadapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.ArgUtils;

import app.bridge.CloseCancelListener;
import app.bridge.CloseClickListener;
import app.bridge.DialogCancelListener;
import app.bridge.DialogChoiceListener;
import app.bridge.DialogClickListener;
import app.bridge.LoginPlugin;
import app.bridge.LoginProvider;
import app.bridge.PaymentProvider;
import bridge.ReviewAdapter;
import bridge.UpdateAdapter;

import com.raldevio.nativeadapter.core.NativeBridge;

import app.inject.ConfigLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import support.PayLog;

import app.ui2.ActionClickListener;

public final class ProviderShell implements NativeBridge.Handler {
    /**
     * Receives the zero-based position of the option the user picked.
     */
    public interface ChoiceSink { void onChoice(int index); }

    private static final String LOGIN = "login";
    private static final String SELECT = "selectPayMethod";

    public final Activity activity;
    public final ChannelConfig config;
    public final ConfigLoader plugins;
    public final AdManager adManager;
    /**
     * LoginProvider objects in the same order as config.loginProviders; LoginDispatch indexes into
     * this list directly.
     */
    public final ArrayList<LoginProvider> loginAdapters = new ArrayList<>();
    /**
     * PaymentProvider objects in config.payProviders order; lookups match against each adapter's
     * getName.
     */
    public final ArrayList<PaymentProvider> payAdapters = new ArrayList<>();
    /**
     * Null unless channelId is "google".
     */
    public final UpdateAdapter updateAdapter;
    public final ReviewAdapter reviewAdapter;

    public final AtomicBoolean loginPending = new AtomicBoolean();
    public final AtomicBoolean payPending = new AtomicBoolean();

    /**
     * Name of the adapter last passed to startPayAdapter; findAdapter uses it as the default when
     * the argument names no provider. It is volatile so that a write on one thread is seen by
     * reads on other threads.
     */
    public volatile String currentProvider;

    public ProviderShell(Activity activity, ChannelConfig config, ConfigLoader plugins) {
        this.activity = activity;
        this.config = config;
        this.plugins = plugins;

        // Hand the Activity to every registered plugin.
        for (LoginPlugin p : (List<LoginPlugin>) plugins.delegate) p.onActivityReady(activity);

        // Each id must map to a known adapter class, otherwise the constructor throws
        // IllegalArgumentException and no ProviderShell is created.
        for (ChannelConfig.ProviderOption provider : config.loginProviders) {
            LoginProvider adapter = null;
            if ("google_sign_in".equals(provider.id)) {
                adapter = ((LoginProvider) PayLog.instantiate(
                        LoginProvider.class, "com.raldevio.nativeadapter.GoogleLoginAdapter"));
            } else if ("taptap".equals(provider.id)) {
                adapter = ((LoginProvider) PayLog.instantiate(
                        LoginProvider.class, "com.raldevio.nativeadapter.TapTapLoginAdapter"));
            }
            if (adapter == null) {
                throw new IllegalArgumentException("Unknown login provider: " + provider.id);
            }
            // init runs before the adapter is stored, so an init that throws also aborts
            // construction.
            adapter.init(activity);
            loginAdapters.add(adapter);
        }
        for (ChannelConfig.ProviderOption provider : config.payProviders) {
            PaymentProvider adapter = null;
            if ("bazaar_iab".equals(provider.id)) {
                adapter = ((PaymentProvider) PayLog.instantiate(
                        PaymentProvider.class, "com.raldevio.nativeadapter.BazaarPayAdapter"));
            } else if ("myket_iab".equals(provider.id)) {
                adapter = ((PaymentProvider) PayLog.instantiate(
                        PaymentProvider.class, "com.raldevio.nativeadapter.MyketPayAdapter"));
            } else if ("google_play_billing".equals(provider.id)) {
                adapter = ((PaymentProvider) PayLog.instantiate(
                        PaymentProvider.class, "com.raldevio.nativeadapter.GooglePlayPayAdapter"));
            } else if ("alipay".equals(provider.id)) {
                adapter = ((PaymentProvider) PayLog.instantiate(
                        PaymentProvider.class, "com.raldevio.nativeadapter.AlipayPayAdapter"));
            } else if ("wechat_pay".equals(provider.id)) {
                adapter = ((PaymentProvider) PayLog.instantiate(
                        PaymentProvider.class, "com.raldevio.nativeadapter.WeChatPayAdapter"));
            }
            if (adapter == null) {
                throw new IllegalArgumentException("Unknown pay provider: " + provider.id);
            }
            adapter.init(activity);
            payAdapters.add(adapter);
        }

        adManager = new AdManager(activity, config);

        String channel = config.channelId;
        // Review and update adapters exist only for the "google" channel; for any other channel
        // both fields stay null.
        reviewAdapter = "google".equals(channel)
                ? ((ReviewAdapter) PayLog.instantiate(ReviewAdapter.class, "com.raldevio.nativeadapter.GoogleReviewAdapter"))
                : null;
        updateAdapter = "google".equals(channel)
                ? ((UpdateAdapter) PayLog.instantiate(UpdateAdapter.class, "com.raldevio.nativeadapter.GoogleUpdateAdapter"))
                : null;

        UnityMessenger.log("[shell] " + channel + " ready");
    }

    // Alipay and WeChat Pay are never picked implicitly; otherwise the single remaining adapter is used.
    public final PaymentProvider pickPayAdapter(String payParam) {
        // For example, adapters bazaar_iab and alipay with no request give bazaar_iab. bazaar_iab
        // and myket_iab give null because two candidates remain, and alipay alone also gives null.
        PaymentProvider requested = findAdapter(payParam);
        if (requested != null && !"alipay".equals(requested.getName())
                && !"wechat_pay".equals(requested.getName())) return requested;
        PaymentProvider onlyAdapter = null;
        for (PaymentProvider adapter : payAdapters) {
            if ("alipay".equals(adapter.getName()) || "wechat_pay".equals(adapter.getName())) continue;
            // A second candidate makes the choice ambiguous, so null is returned instead of a
            // guess.
            if (onlyAdapter != null) return null;
            onlyAdapter = adapter;
        }
        return onlyAdapter;
    }

    public final int getResourceId(String type, String name) {
        // getIdentifier returns 0 when no resource matches, and the callers treat 0 as absent.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    public final void showSelectionDialog(final String op, final List<ChannelConfig.ProviderOption> options,
            final ChoiceSink sink, final AtomicBoolean done) {
        // Labels are copied in options order before posting, so a clicked index lines up with
        // options and with the adapter lists built from the same config.
        final String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = options.get(i).label;
        }
        // Dialogs are built on the UI thread, so all of this work is posted through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only payment selection tries the custom sheet. If its layouts are missing it
                    // returns false and the AlertDialog is used instead; if it throws, control
                    // goes to the catch instead.
                    if (SELECT.equals(op) && showPaySheet(
                            ProviderShell.this, op, options, sink, done)) return;
                    new AlertDialog.Builder(activity)
                            .setTitle(localizedTitle(op))
                            .setItems(labels, new DialogChoiceListener(done, sink))
                            .setNegativeButton(android.R.string.cancel,
                                    new CloseClickListener(op, done))
                            .setOnCancelListener(new CloseCancelListener(op, done))
                            .show();
                } catch (Exception err) {
                    // Any failure clears done and reports code -2 with an empty provider, since
                    // nothing was chosen.
                    done.set(false);
                    reportStartFailure(-2, op, "");
                }
            }
        });
    }

    /**
     * Builds a dialog anchored at the bottom of the screen from the dialog_pay_method_selection
     * and pay_method_option layouts, with one row per option. It returns false without showing
     * anything when either layout is absent. It throws IllegalStateException when required views
     * or the dialog window are missing.
     */
    public static boolean showPaySheet(final ProviderShell owner, final String op,
            final List<ChannelConfig.ProviderOption> options, final ChoiceSink sink,
            final AtomicBoolean done) {
        int layoutId = owner.getResourceId("layout", "dialog_pay_method_selection");
        int optionLayoutId = owner.getResourceId("layout", "pay_method_option");
        if (layoutId == 0 || optionLayoutId == 0) return false;

        final Dialog dialog = new Dialog(owner.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(owner.activity).inflate(layoutId, null);
        LinearLayout container = (LinearLayout) root.findViewById(
                owner.getResourceId("id", "pay_method_container"));
        TextView title = (TextView) root.findViewById(
                owner.getResourceId("id", "pay_method_title"));
        View cancel = root.findViewById(owner.getResourceId("id", "pay_method_cancel"));
        if (container == null || title == null || cancel == null) {
            throw new IllegalStateException("Payment sheet is missing required views");
        }

        title.setText(localizedTitle(op));
        container.removeAllViews();
        // One flag per dialog, shared by every row listener and by the cancel listener.
        final AtomicBoolean optionChosen = new AtomicBoolean();
        int labelId = owner.getResourceId("id", "pay_method_option_label");
        int iconId = owner.getResourceId("id", "pay_method_option_icon");
        for (int i = 0; i < options.size(); i++) {
            final int chosen = i;
            ChannelConfig.ProviderOption option = options.get(i);
            View optionView = LayoutInflater.from(owner.activity)
                    .inflate(optionLayoutId, container, false);
            TextView optionLabel = (TextView) optionView.findViewById(labelId);
            if (optionLabel == null) {
                throw new IllegalStateException("Payment option is missing its label");
            }
            optionLabel.setText(option.label);
            ImageView optionIcon = (ImageView) optionView.findViewById(iconId);
            // Icons are looked up by option id: id "alipay" needs a drawable named
            // pay_method_icon_alipay. Rows without that drawable or an icon view keep the layout's
            // own icon visibility.
            int iconRes = owner.getResourceId("drawable", "pay_method_icon_" + option.id);
            if (optionIcon != null && iconRes != 0) {
                optionIcon.setImageResource(iconRes);
                optionIcon.setVisibility(View.VISIBLE);
            }
            // chosen is a per-iteration final copy of i, so each row reports its own position.
            optionView.setOnClickListener(new DialogClickListener(
                    optionChosen, done, dialog, sink, chosen));
            container.addView(optionView);
        }

        cancel.setOnClickListener(new ActionClickListener(dialog, 2));
        dialog.setOnCancelListener(new DialogCancelListener(optionChosen, done, op));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        if (window == null) {
            throw new IllegalStateException("Payment dialog has no window");
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.5f);
        // The animation style is optional; when it resolves to 0, the window keeps its default
        // animations.
        int animation = owner.getResourceId("style", "PayMethodBottomDialogAnimation");
        if (animation != 0) window.setWindowAnimations(animation);

        DisplayMetrics metrics = owner.activity.getResources().getDisplayMetrics();
        // Measures the content at full screen width and at most screen height to find the height
        // it needs before the window is sized.
        root.measure(View.MeasureSpec.makeMeasureSpec(
                        metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(
                        metrics.heightPixels, View.MeasureSpec.AT_MOST));
        int contentHeight = root.getMeasuredHeight();
        // Caps the sheet at 85% of screen height: on a 2000-pixel screen, content of 1900 gets
        // 1700 and content of 600 keeps 600. A measured height of 0 falls back to WRAP_CONTENT.
        int maxHeight = (int) (metrics.heightPixels * 0.85f);
        dialog.show();
        window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                contentHeight > 0
                        ? Math.min(contentHeight, maxHeight)
                        : WindowManager.LayoutParams.WRAP_CONTENT);
        return true;
    }

    /**
     * Sends a cancelled status for op; if building the JSON throws, the same body is sent as a
     * literal string.
     */
    public static void notifyCancelled(String op) {
        try {
            JSONObject body = new JSONObject();
            body.put("status", "cancelled");
            UnityMessenger.send(op, body.toString());
        } catch (Exception err) {
            UnityMessenger.send(op, "{\"status\":\"cancelled\"}");
        }
    }

    /**
     * Reports the chosen pay provider under selectPayMethod; if building the JSON fails, a start
     * failure is reported instead.
     */
    public static void notifyPaySelected(String provider) {
        try {
            JSONObject body = new JSONObject();
            body.put("status", "success");
            body.put("provider", provider);
            UnityMessenger.send(SELECT, body.toString());
        } catch (Exception err) {
            reportStartFailure(-2, SELECT, provider);
        }
    }

    /**
     * The login title is always English. The payment title depends on the default locale's
     * language, with separate strings for zh and fa and English for any other language.
     */
    public static String localizedTitle(String op) {
        if (LOGIN.equals(op)) return "Choose login method";
        String lang = Locale.getDefault().getLanguage();
        if ("zh".equals(lang)) return "\u9009\u62e9\u652f\u4ed8\u65b9\u5f0f";
        if ("fa".equals(lang)) return "\u0627\u0646\u062a\u062e\u0627\u0628 \u0631\u0648\u0634 \u067e\u0631\u062f\u0627\u062e\u062a";
        return "Choose payment method";
    }

    /**
     * Sends an error body containing the provider, the fixed code provider_start_failed and the
     * numeric code as nativeResult; the callers in these classes all pass -2. If building the JSON
     * throws, only a bare error status is sent.
     */
    public static void reportStartFailure(int code, String op, String provider) {
        try {
            JSONObject body = new JSONObject();
            body.put("status", "error");
            body.put("provider", provider);
            body.put("code", "provider_start_failed");
            body.put("nativeResult", code);
            UnityMessenger.send(op, body.toString());
        } catch (Exception err) {
            UnityMessenger.send(op, "{\"status\":\"error\"}");
        }
    }

    /**
     * Adds the provider to a JSON object payload, so {"status":"success"} with "alipay" gains
     * "provider":"alipay" and any existing provider key is replaced. A non-JSON payload such as ok
     * is wrapped as {"provider":"alipay","payload":"ok"}, and if even that fails, the payload is
     * returned unchanged.
     */
    public static String withProvider(String provider, String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            json.put("provider", provider);
            return json.toString();
        } catch (Exception ignored) {
            try {
                JSONObject wrapper = new JSONObject();
                wrapper.put("provider", provider);
                wrapper.put("payload", payload);
                return wrapper.toString();
            } catch (Exception ignoredAgain) {
                return payload;
            }
        }
    }

    /**
     * Resolves the provider name in rising priority: first currentProvider, then a non-empty
     * ArgUtils.extract(3, arg), then a provider field when arg is a JSON object. optString keeps
     * the earlier name if that field is absent.
     */
    public final PaymentProvider findAdapter(String arg) {
        String provider = currentProvider;
        String parsedProvider = ArgUtils.extract(3, arg);
        if (!TextUtils.isEmpty(parsedProvider)) provider = parsedProvider;
        try {
            if (!TextUtils.isEmpty(arg) && arg.trim().startsWith("{")) {
                provider = new JSONObject(arg).optString("provider", provider);
            }
        } catch (Exception ignored) {
            return null;
        }
        // With no name and exactly one adapter, that adapter is used.
        if (TextUtils.isEmpty(provider) && payAdapters.size() == 1) {
            provider = payAdapters.get(0).getName();
        }
        for (PaymentProvider adapter : payAdapters) {
            // A null provider never matches, because equals(null) is false.
            if (adapter.getName().equals(provider)) return adapter;
        }
        return null;
    }

    /**
     * Records the adapter name before starting, so later findAdapter calls default to it, and
     * gives startPay a ResultForwarder tied to this adapter. It always returns 0; exceptions from
     * startPay propagate to the caller, where PayDispatch catches them.
     */
    public final int startPayAdapter(PaymentProvider adapter, String payParam) {
        currentProvider = adapter.getName();
        PayLog.log("Pay", "dispatching to provider=" + adapter.getName());
        adapter.startPay(new ResultForwarder(adapter), payParam);
        PayLog.log("Pay", "provider=" + adapter.getName() + " start result=0");
        return 0;
    }

}
