/*
 * Receives WeChat Pay callbacks. Each launch builds an IWXAPI from the app id saved under the
 * "wechat_pay" preferences and hands it the intent, closing at once if the intent is not handled.
 * Pay responses are turned into a status, resultStatus and message and passed to the
 * WeChatPayAdapter waiting in pendingInstance. Every other request or response just closes the
 * activity.
 */
package com.raldevio.ffdTapTap.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.raldevio.nativeadapter.WeChatPayAdapter;

public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public IWXAPI api;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, getSharedPreferences("wechat_pay", MODE_PRIVATE).getString("app_id", ""));
        Intent intent = getIntent();
        if (intent == null || !api.handleIntent(intent, this)) finish();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the newest callback rather than the one that
        // launched the activity.
        setIntent(intent);
        if (intent == null || !api.handleIntent(intent, this)) finish();
    }

    @Override
    public final void onReq(BaseReq req) {
        finish();
    }

    @Override
    public final void onResp(BaseResp resp) {
        if (resp != null && resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // With no waiting adapter the result is dropped, and the activity still finishes.
            WeChatPayAdapter activePayment = WeChatPayAdapter.pendingInstance;
            if (activePayment != null) {
                String status;
                String resultStatus;
                String message;

                // errCode 0 is reported as pending rather than success, and -2 as cancelled; any
                // other code, e.g. -1, becomes error with resultStatus "-1".
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    status = "pending";
                    resultStatus = "0";
                    message = "Waiting for server confirmation";
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    status = "cancelled";
                    resultStatus = "-2";
                    message = "Payment cancelled";
                } else {
                    status = "error";
                    resultStatus = Integer.toString(resp.errCode);
                    message = "Payment failed or could not be confirmed";
                }
                activePayment.finishPayment(status, resultStatus, message);
            }
        }
        finish();
    }
}
