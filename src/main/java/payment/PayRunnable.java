/*
 * Kind 2: WeChat APP-pay checkout on the adapter's executor. It saves the app id where
 * WXPayEntryActivity reads it, registers the app with the OpenSDK and sends the PayReq. When WeChat
 * is missing or the request is not sent, the payment ends at once with an error; otherwise the
 * result arrives later through WXPayEntryActivity.
 */
package payment;

import android.app.Activity;
import android.content.Context;

import com.raldevio.nativeadapter.WeChatPayAdapter;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class PayRunnable implements Runnable {
    public final WeChatPayAdapter adapter;
    public final Activity activity;
    public final PayReq request;
    public final int kind;

    public PayRunnable(WeChatPayAdapter adapter, Activity activity, PayReq request, int kind) {
        this.adapter = adapter;
        this.activity = activity;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.getSharedPreferences("wechat_pay", Context.MODE_PRIVATE).edit()
                .putString("app_id", request.appId).apply();
        IWXAPI api = WXAPIFactory.createWXAPI(activity, request.appId, true);
        api.registerApp(request.appId);
        if (!api.isWXAppInstalled()) {
            adapter.finishPayment("error", "wechat_not_installed", "WeChat is not installed");
        } else if (!api.sendReq(request)) {
            adapter.finishPayment("error", "send_failed", "WeChat pay request was not sent");
        }
    }
}
