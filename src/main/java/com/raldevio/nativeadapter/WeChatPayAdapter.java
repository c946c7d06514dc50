/*
 * Payment provider that turns JSON args into a validated WeChat PayReq and runs checkout on a
 * single-thread executor through PayRunnable. paymentInProgress allows one payment at a time: pay
 * claims it, and finishPayment or destroy releases it. While a payment is open, callback and the
 * static pendingInstance hold its result target. finishPayment posts the result to the UI thread
 * once and clears both.
 */
package com.raldevio.nativeadapter;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;

import results.ResultRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import util.ArgUtils;

import app.bridge.PaymentProvider;
import app.bridge.ResultCallback;

import payment.PayRunnable;

public final class WeChatPayAdapter implements PaymentProvider {
    /**
     * Static slot pointing at the adapter with an open payment. It is cleared only while it still
     * points at this instance, so another adapter's entry is left alone.
     */
    public static volatile WeChatPayAdapter pendingInstance;

    /**
     * With one worker thread, checkout tasks run in the order they were submitted. After
     * shutdownNow in destroy, the executor refuses new tasks.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean paymentInProgress = new AtomicBoolean();

    public Activity activity;
    public ResultCallback callback;

    /** Name of this provider. */
    @Override
    public String getName() { return "wechat_pay"; }
    /**
     * Binds the activity that launches WeChat APP-pay checkout.
     */
    @Override
    public void init(Activity activity) {
        this.activity = activity;
    }
    /**
     * Preflights WeChat-specific signed APP-pay parameters for routing.
     */
    @Override
    public boolean canHandle(String jsonArgs) { return parsePayRequest(jsonArgs) != null; }

    /**
     * Launches WeChat OpenSDK checkout with server-signed APP-pay parameters.
     */
    @Override
    public void startPay(ResultForwarder callback, String jsonArgs) {
        // Parsing again here means pay rejects bad args by itself, without relying on an earlier
        // canHandle call.
        PayReq request = parsePayRequest(jsonArgs);
        if (request == null) {
            sendResult(callback, "error", "invalid_pay_parameters",
                    "Complete server-signed WeChat APP pay parameters are required");
            return;
        }

        final Activity current = activity;
        if (current == null) {
            sendResult(callback, "error", "activity_unavailable",
                    "Payment activity is unavailable");
            return;
        }
        // compareAndSet claims the single payment slot atomically. The checks above return before
        // this point, so invalid args or a missing activity never leave the slot taken.
        if (!paymentInProgress.compareAndSet(false, true)) {
            sendResult(callback, "error", "payment_in_progress", "Another payment is in progress");
            return;
        }

        this.callback = callback;
        pendingInstance = this;
        try {
            executor.execute(new PayRunnable(this, current, request, 2));
        } catch (RuntimeException error) {
            finishPayment("error", "sdk_unavailable", "WeChat SDK is unavailable");
        }
    }

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void destroy() {
        callback = null;
        paymentInProgress.set(false);
        if (pendingInstance == this) pendingInstance = null;
        activity = null;
        executor.shutdownNow();
    }

    public void finishPayment(String status, String error, String message) {
        Activity current = activity;
        ResultCallback currentCallback;
        synchronized (this) {
            // compareAndSet(true, false) makes delivery happen once: a second call, or a call
            // after destroy has cleared the flag, returns without reporting.
            if (!paymentInProgress.compareAndSet(true, false)) return;
            currentCallback = callback;
            callback = null;
            if (pendingInstance == this) pendingInstance = null;
        }
        // With no activity or callback left, the result is dropped, although the slot has already
        // been released above.
        if (currentCallback != null && current != null) {
            current.runOnUiThread(new ResultRunnable(currentCallback, status, error, message, 1));
        }
    }

    /**
     * Each field accepts camelCase, lowercase or snake_case key spellings, and the first non-empty
     * one wins. Returns null for empty args, malformed JSON, or any failed field check.
     */
    public static PayReq parsePayRequest(String raw) {
        String json = ArgUtils.jsonArgument(1, raw);
        if (json.isEmpty()) return null;
        try {
            JSONObject object = new JSONObject(json);
            PayReq request = new PayReq();
            request.appId = firstNonEmpty(object, "appId", "appid");
            request.partnerId = firstNonEmpty(object, "partnerId", "partnerid", "mchid");
            request.prepayId = firstNonEmpty(object, "prepayId", "prepayid", "prepay_id");
            request.packageValue = firstNonEmpty(object, "packageValue", "package");
            // A missing package defaults to 'Sign=WXPay', which is also the only value the check
            // below accepts.
            if (request.packageValue.isEmpty()) request.packageValue = "Sign=WXPay";
            request.nonceStr = firstNonEmpty(object, "nonceStr", "noncestr", "nonce_str");
            request.timeStamp = firstNonEmpty(object, "timeStamp", "timestamp", "time_stamp");
            request.sign = firstNonEmpty(object, "sign", "paySign");
            // Example: a nonceStr of 33 characters, or a timeStamp of '169' instead of exactly ten
            // digits, makes the method return null.
            if (request.appId.isEmpty() || request.partnerId.isEmpty() || request.prepayId.isEmpty()
                    || !"Sign=WXPay".equals(request.packageValue)
                    || request.nonceStr.isEmpty() || request.nonceStr.length() > 32
                    || !request.timeStamp.matches("[0-9]{10}")
                    || request.sign.isEmpty()) return null;
            return request;
        } catch (JSONException error) {
            return null;
        }
    }

    public static String firstNonEmpty(JSONObject object, String... keys) {
        for (String key : keys) {
            // Values are trimmed, so whitespace-only values count as missing; when no key matches,
            // the result is "".
            String value = object.optString(key, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Replies synchronously on the caller's thread with provider fixed to 'wechat_pay', unlike
     * finishPayment, which posts to the UI thread.
     */
    public static void sendResult(ResultCallback callback, String status, String error,
                                  String messageText) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            result.put("provider", "wechat_pay");
            result.put("errorCode", error);
            result.put("message", messageText);
        } catch (JSONException ignored) {}
        callback.onResult(result.toString());
    }
}
