/*
 * Runs Alipay App Pay for the payment bridge. It accepts only order strings carrying the signed
 * App Pay markers, lets one payment run at a time through an atomic flag, and hands the order to a
 * LoginPayTask on a single background thread. Raw pay results are turned into a JSON object with
 * status, provider, resultStatus and message. Anything logged passes through sanitizeForLog, so
 * order parameters and JSON bodies are not written out. init must supply the activity before
 * startPay can proceed.
 */
package com.raldevio.nativeadapter;

import app.bridge.PaymentProvider;
import app.chat.LoginPayTask;
import app.levels.LogLevel;
import support.PayLog;
import util.ArgUtils;

import android.app.Activity;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class AlipayPayAdapter implements PaymentProvider {
    public Activity activity;
    /**
     * There is one worker thread, so scheduled pay tasks run one after another; destroy shuts it
     * down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by startPay before scheduling and cleared there if scheduling throws.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean();

    public static void reportError(ResultForwarder callback, String status, String message) {
        callback.onResult(buildResultJson("error", status, message));
    }

    /**
     * These are plain substring checks: the string must contain the app-pay method, an app_id and
     * a sign parameter, anywhere and in any order, and the signature itself is not verified here.
     */
    public static boolean isSignedAppPayOrder(String orderInfo) {
        return orderInfo.contains("method=alipay.trade.app.pay")
                && orderInfo.contains("app_id=")
                && orderInfo.contains("sign=");
    }

    public static String parsePayResult(Map<String, String> result) {
        // A null map gives an empty resultStatus and memo; any status that is not exactly four
        // digits, e.g. "90000" or null, becomes "unknown_result".
        String resultStatus = result == null ? "" : result.get("resultStatus");
        if (resultStatus == null || !resultStatus.matches("[0-9]{4}")) {
            resultStatus = "unknown_result";
        }
        String memo = result == null ? "" : sanitizeForLog(result.get("memo"));
        // Diagnostics are built only when the log-level check passes, and every field taken from
        // the response goes through sanitizeForLog.
        if (LogLevel.levelOf(PayLog.logLevel) >= LogLevel.levelOf(Log.INFO)) {
            StringBuilder diag = new StringBuilder();
            diag.append("payV2 returned resultStatus=").append(resultStatus);
            diag.append(", memo=").append(memo);
            diag.append(", responsePresent=").append(result != null);
            diag.append(", ");
            String resultJson = result == null ? null : result.get("result");
            if (resultJson == null || resultJson.isEmpty()) {
                diag.append("resultPresent=false");
            } else {
                diag.append("resultPresent=true");
                try {
                    JSONObject alipayResponse = new JSONObject(resultJson)
                            .optJSONObject("alipay_trade_app_pay_response");
                    if (alipayResponse == null) {
                        diag.append(", responseBody=false");
                    } else {
                        diag.append(", responseCode=").append(sanitizeForLog(
                                alipayResponse.optString("code")));
                        diag.append(", responseMsg=").append(sanitizeForLog(
                                alipayResponse.optString("msg")));
                        diag.append(", subCode=").append(sanitizeForLog(
                                alipayResponse.optString("sub_code")));
                        diag.append(", subMsg=").append(sanitizeForLog(
                                alipayResponse.optString("sub_msg")));
                    }
                } catch (Exception ignored) {
                    // Unparseable result JSON is noted in the log rather than thrown, so a bad
                    // payload never stops the status mapping below.
                    diag.append(", responseJson=false");
                }
            }
            PayLog.log("Alipay", diag.toString());
        }

        // 9000 maps to success, 8000 and 6004 to pending, and 6001 to cancelled; anything else is
        // an error whose message is the sanitized memo, or a default text when the memo is empty.
        if ("9000".equals(resultStatus)) {
            return buildResultJson("success", resultStatus, "Waiting for server confirmation");
        }
        if ("8000".equals(resultStatus) || "6004".equals(resultStatus)) {
            return buildResultJson("pending", resultStatus, "Payment result is pending server confirmation");
        }
        if ("6001".equals(resultStatus)) {
            return buildResultJson("cancelled", resultStatus, "Payment cancelled");
        }
        return buildResultJson("error", resultStatus, memo.isEmpty()
                ? "Payment failed or could not be confirmed" : memo);
    }

    /**
     * Failures from put are swallowed, so the result is always a JSON object string, possibly with
     * fewer fields, and provider is always "alipay".
     */
    public static String buildResultJson(String status, String resultStatus, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            result.put("provider", "alipay");
            result.put("resultStatus", resultStatus);
            result.put("message", message);
        } catch (Exception ignored) {
        }
        return result.toString();
    }

    // Hides values that look like order parameters or JSON and shortens the rest for logging.
    public static String sanitizeForLog(String value) {
        // Null becomes "", so callers can append the result or test isEmpty without a null check.
        if (value == null) {
            return "";
        }
        if (value.indexOf('=') >= 0 || value.indexOf('&') >= 0
                || value.indexOf('{') >= 0 || value.indexOf('}') >= 0) {
            return "[redacted]";
        }
        // Tabs and line breaks become spaces, and text over 160 characters is cut: 200 characters
        // give the first 160 plus "...", 163 in all.
        String sanitized = value.replaceAll("[\\r\\n\\t]", " ");
        return sanitized.length() > 160 ? sanitized.substring(0, 160) + "..." : sanitized;
    }

    @Override
    public String getName() {
        return "alipay";
    }

    @Override
    public void init(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean canHandle(String orderInfo) {
        // Normalized the same way as in startPay, so both checks see the same string.
        orderInfo = ArgUtils.normalize(1, orderInfo);
        return isSignedAppPayOrder(orderInfo);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void destroy() {
        executor.shutdown();
    }

    @Override
    public void startPay(ResultForwarder callback, String orderInfo) {
        orderInfo = ArgUtils.normalize(1, orderInfo);

        // These rejections come before the compareAndSet, so a refused call never leaves
        // inProgress set.
        if (!isSignedAppPayOrder(orderInfo)) {
            PayLog.log("Alipay", "startPay rejected: invalid signed App Pay order");
            reportError(callback, "invalid_order_info", "A server-signed App Pay order is required");
            return;
        }
        Activity currentActivity = activity;
        if (currentActivity == null) {
            PayLog.log("Alipay", "startPay rejected: activity unavailable");
            reportError(callback, "activity_unavailable", "Payment activity is unavailable");
            return;
        }
        if (!inProgress.compareAndSet(false, true)) {
            PayLog.log("Alipay", "startPay rejected: payment already in progress");
            reportError(callback, "payment_in_progress", "Another payment is in progress");
            return;
        }

        try {
            // Only the length and presence flags are logged, never the order contents.
            PayLog.log("Alipay",
                    "order structure: length=" + orderInfo.length()
                            + ", signType=" + orderInfo.contains("sign_type=")
                            + ", charset=" + orderInfo.contains("charset=")
                            + ", timestamp=" + orderInfo.contains("timestamp=")
                            + ", bizContent=" + orderInfo.contains("biz_content="));
            PayLog.log("Alipay", "payV2 scheduled");
            executor.execute(new LoginPayTask(this, currentActivity, orderInfo, callback));
        } catch (RuntimeException error) {
            // Scheduling failed, so the flag is released here; otherwise every later payment would
            // be refused as already in progress.
            inProgress.set(false);
            PayLog.log("Alipay", "payV2 could not be scheduled: "
                    + error.getClass().getSimpleName() + ": "
                    + sanitizeForLog(error.getMessage()));
            reportError(callback, "sdk_unavailable", "Alipay SDK is unavailable");
        }
    }

}
