/*
 * Checks how NativeBridge.startPay and selectPayMethod send an order to the Alipay or WeChat
 * adapter, choose between them through a dialog, and report the outcome to Unity. A provider name
 * may follow the order after four pipe separators. With no name and an order both adapters accept,
 * the test expects a chooser. Replies come from pay worker threads, so payReply polls with
 * awaitReplies and then clears the recorded messages, leaving the next payment's reply to be read
 * alone. The last test puts a WeChat adapter in the state of a payment in flight and feeds a
 * PayResp through WXPayEntryActivity.
 */
package com.raldevio.nativeadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.raldevio.ffdTapTap.wxapi.WXPayEntryActivity;
import com.raldevio.nativeadapter.core.NativeBridge;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Form-encoded order fields; tests append "||||" and a provider name, or use the string bare.
     */
    static final String ALIPAY_ORDER = "app_id=2021&method=alipay.trade.app.pay&biz_content=x&sign=abc";
    /**
     * Deliberately left without its closing brace, so a test can append "}" or further fields
     * before use.
     */
    static final String WECHAT_ORDER = "{\"appId\":\"wx1\",\"partnerId\":\"p1\",\"prepayId\":\"pp1\",\"nonceStr\":\"n1\","
            + "\"timeStamp\":\"1700000000\",\"sign\":\"s1\"";

    private MainActivity activity;

    @Before
    public void start() {
        activity = TestSupport.start();
    }

    /** Waits for the pay worker threads and returns the one startPay reply. */
    private static JSONObject payReply() throws Exception {
        List<String> replies = TestSupport.awaitReplies("startPay");
        // Each payment must produce exactly one startPay reply.
        assertEquals(1, replies.size());
        UnityPlayer.sent.clear();
        return new JSONObject(replies.get(0));
    }

    @Test
    public void namedProvidersPayWithTheirSdk() throws Exception {
        assertEquals(0, NativeBridge.startPay(ALIPAY_ORDER + "||||alipay"));
        JSONObject alipay = payReply();
        assertEquals("alipay", alipay.getString("provider"));
        // startPay itself returned 0; the failure arrives only in the asynchronous reply, with the
        // provider still named.
        assertEquals("error", alipay.getString("status"));

        assertEquals(0, NativeBridge.startPay(WECHAT_ORDER + "}||||wechat_pay"));
        JSONObject wechat = payReply();
        assertEquals("wechat_pay", wechat.getString("provider"));
        // The WeChat app is not on this machine.
        assertEquals("wechat_not_installed", wechat.getString("errorCode"));

        // These are synchronous -1 results: an order no adapter parses, a provider name that is
        // not known, and a bare string with no provider.
        assertEquals(-1, NativeBridge.startPay("not an order||||alipay"));
        assertEquals(-1, NativeBridge.startPay(ALIPAY_ORDER + "||||paypal"));
        assertEquals(-1, NativeBridge.startPay("not an order"));
    }

    @Test
    public void chooserStartsThePickedProviderOrCancels() throws Exception {
        // Both adapters accept an order that carries both sets of fields.
        String both = WECHAT_ORDER + ",\"note\":\"" + ALIPAY_ORDER + "\"}";
        // This order is JSON with the WeChat fields plus a note holding the Alipay order.
        assertEquals(0, NativeBridge.startPay(both));
        // While the chooser from the first call is open, a second startPay is refused with -2.
        assertEquals(-2, NativeBridge.startPay(both));
        ShadowLooper.idleMainLooper();
        // Item 1 is the WeChat entry, as the reply's provider shows; item 0 is Alipay, as the
        // selectPayMethod test shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("wechat_pay", payReply().getString("provider"));

        assertEquals(0, NativeBridge.startPay(both));
        ShadowLooper.idleMainLooper();
        // Pressing the negative button ends the payment, and the reply still comes through the
        // same worker path with status cancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("cancelled", payReply().getString("status"));
    }

    @Test
    public void selectPayMethodReportsThePickAndFreesTheChooser() throws Exception {
        // With empty args the method only asks which provider to use, and reports the pick as its
        // own reply.
        assertEquals(0, NativeBridge.selectPayMethod(""));
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        assertEquals("{\"status\":\"success\",\"provider\":\"alipay\"}", TestSupport.replies("selectPayMethod").get(0));
        // A startPay right after returns 0 rather than the busy -2, so the chooser is free again
        // once the pick has been reported.
        assertEquals(0, NativeBridge.startPay(ALIPAY_ORDER));
        assertEquals("alipay", payReply().getString("provider"));
    }

    @Test
    public void wechatResponseReachesTheWaitingPayment() throws Exception {
        // Picks the WeChat adapter out of the shell's pay adapters. If none is registered, wechat
        // stays null and the next line throws.
        WeChatPayAdapter wechat = null;
        for (Object adapter : activity.messageHandler.payAdapters) {
            if (adapter instanceof WeChatPayAdapter) wechat = (WeChatPayAdapter) adapter;
        }
        // A payment that WeChat has taken and not yet answered.
        wechat.paymentInProgress.set(true);
        // The flag, the callback and the static field set by hand put the adapter in the state a
        // sent order would leave it in.
        wechat.callback = new ResultForwarder(wechat);
        // The entry activity is expected to find the adapter through this static field, and the
        // field must be null again after the response is handled.
        WeChatPayAdapter.pendingInstance = wechat;

        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        // The test expects errCode -2 to end as status cancelled under provider wechat_pay.
        resp.errCode = -2;
        entry.onResp(resp);
        JSONObject reply = payReply();
        assertEquals("cancelled", reply.getString("status"));
        assertEquals("wechat_pay", reply.getString("provider"));
        assertNull(WeChatPayAdapter.pendingInstance);
    }
}
