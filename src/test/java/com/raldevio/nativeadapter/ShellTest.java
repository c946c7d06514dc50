/*
 * Checks the values NativeBridge returns straight from the channel config and package, the spread
 * of trackEvent to each tracker, and the results of calls that have no adapter on this channel.
 * Each test starts MainActivity through TestSupport.start first, so the Unity message list is
 * empty when the replies are read.
 */
package com.raldevio.nativeadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldevio.nativeadapter.core.NativeBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Before
    public void start() {
        TestSupport.start();
    }

    @Test
    public void gettersAnswerFromChannelConfigAndPackage() {
        // The expected values come from the test build's channel config and package. Changing
        // either one means changing these assertions.
        assertEquals("taptap", NativeBridge.getChannelId());
        assertEquals("taptap", NativeBridge.getChannelName());
        assertEquals("dev", NativeBridge.getEnv());
        assertEquals("com.raldevio.ffdTapTap", NativeBridge.getPackageName());
        assertEquals("1", NativeBridge.getVersionCode());
        assertEquals("1.0", NativeBridge.getVersionName());
        assertEquals("zh-CN,en", NativeBridge.getSupportedLanguages());
        assertEquals("http://127.0.0.1:8765/conn", NativeBridge.getConnUrl());
        assertEquals("http://127.0.0.1:8765/privacy", NativeBridge.getPrivacyPolicyUrl());
        assertTrue(NativeBridge.getShowNativeLogin());
        assertFalse(NativeBridge.getShowVisitorLogin());
        assertFalse(NativeBridge.getTestPay());
    }

    @Test
    public void trackEventReachesEachTrackerAndRejectsAnEmptyName() throws Exception {
        assertEquals(NativeBridge.RESULT_ASYNC, NativeBridge.trackEvent("level_up"));
        JSONObject reply = new JSONObject(TestSupport.replies("trackEvent").get(0));
        assertEquals("success", reply.getString("status"));
        // firebase is listed under providers, while appsflyer is a top-level field reported as
        // not_configured.
        assertEquals("queued", reply.getJSONObject("providers").getString("firebase"));
        assertEquals("not_configured", reply.getString("appsflyer"));

        com.unity3d.player.UnityPlayer.sent.clear();
        // A name of only spaces counts as empty: it gets RESULT_ERROR at once and a fixed error
        // JSON.
        assertEquals(NativeBridge.RESULT_ERROR, NativeBridge.trackEvent("  "));
        assertEquals("{\"status\":\"error\",\"message\":\"event_name_required\"}", TestSupport.replies("trackEvent").get(0));
    }

    @Test
    public void callsWithNoAdapterOnThisChannelAnswerNotSupported() {
        assertEquals(NativeBridge.RESULT_NOT_SUPPORTED, NativeBridge.requestReview(""));
        assertEquals(NativeBridge.RESULT_NOT_SUPPORTED, NativeBridge.requestUpdate(""));
        assertEquals(NativeBridge.RESULT_NOT_SUPPORTED, NativeBridge.queryIapPrices("x||||alipay"));
        assertEquals(NativeBridge.RESULT_NOT_SUPPORTED, NativeBridge.queryOwnedIap(""));
        assertEquals(NativeBridge.RESULT_NOT_SUPPORTED, NativeBridge.confirmOrder("order1"));
        assertEquals(NativeBridge.RESULT_NOT_SUPPORTED, NativeBridge.isAppsFlyerConfigured(""));
        // An empty AppsFlyer event name is an input error and gets RESULT_ERROR. A real name gets
        // RESULT_NOT_SUPPORTED because this channel has no AppsFlyer adapter.
        assertEquals(NativeBridge.RESULT_ERROR, NativeBridge.trackAppsFlyerEvent(""));
        assertEquals(NativeBridge.RESULT_NOT_SUPPORTED, NativeBridge.trackAppsFlyerEvent("af_purchase"));
    }
}
