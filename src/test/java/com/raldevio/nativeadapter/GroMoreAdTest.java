/*
 * Exercises rewarded ads through NativeBridge.showAd and checks the order of the action:status
 * events that the gromore provider reports, reading them straight from the Unity message list. The
 * first two tests start MainActivity through TestSupport and flush the looper with
 * TestSupport.replies after each call, so all events of one call are recorded before the next
 * call. The third test builds the activity itself and steps the looper by hand, to see what a
 * pause and resume during a show do to the reply stream.
 */
package com.raldevio.nativeadapter;

import static org.junit.Assert.assertEquals;

import com.raldevio.nativeadapter.core.NativeBridge;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GroMoreAdTest {
    /**
     * The ad unit the test build is expected to know. Any other id fails to load, as the second
     * test shows with a made-up id.
     */
    private static final String UNIT = "102345678"; // gromore_rewarded_ad_unit_id in res

    /** "action:status[:message]" of every showAd reply so far, without running delayed work. */
    private static List<String> ads() throws Exception {
        List<String> out = new ArrayList<>();
        // Iterates while holding the list's own monitor, the same lock the other helpers take, so
        // no writer using that lock changes it mid-loop.
        synchronized (UnityPlayer.sent) {
            for (String line : UnityPlayer.sent) {
                if (!line.startsWith("NativeBridge.showAd(")) continue;
                // 20 is the length of "NativeBridge.showAd(", and the last character is the
                // closing parenthesis. What remains between them is the JSON payload.
                JSONObject o = new JSONObject(line.substring(20, line.length() - 1));
                // Every showAd reply must name gromore; one from another provider fails the test
                // here.
                assertEquals("gromore", o.getString("provider"));
                out.add(o.getString("action") + ":" + o.getString("status")
                        + (o.has("message") ? ":" + o.getString("message") : ""));
            }
        }
        return out;
    }

    @Test
    public void loadThenShowAndLoadAndShowInOneCall() throws Exception {
        TestSupport.start();
        assertEquals(0, NativeBridge.showAd("load_rewarded|" + UNIT));
        TestSupport.replies("showAd");
        assertEquals(0, NativeBridge.showAd("show_rewarded|" + UNIT));
        TestSupport.replies("showAd");
        assertEquals(0, NativeBridge.showAd("rewarded|" + UNIT));
        TestSupport.replies("showAd");
        // A separate show after a load reports loaded again before opening. The one-call rewarded
        // action yields the same four events: loaded, opened, rewarded, closed.
        assertEquals(Arrays.asList("load_rewarded:loaded",
                "show_rewarded:loaded", "show_rewarded:opened", "show_rewarded:rewarded", "show_rewarded:closed",
                "rewarded:loaded", "rewarded:opened", "rewarded:rewarded", "rewarded:closed"), ads());
    }

    @Test
    public void busyCancelUnknownCodeIdAndHideBanner() throws Exception {
        TestSupport.start();
        assertEquals(0, NativeBridge.showAd("rewarded|" + UNIT));
        // A second rewarded call while the first is pending returns -2, and cancel_rewarded then
        // returns 2. Afterwards ads() holds only the unknown-id error, so neither the busy call
        // nor the cancelled load sent any showAd reply.
        assertEquals(-2, NativeBridge.showAd("rewarded|" + UNIT));
        assertEquals(2, NativeBridge.showAd("cancel_rewarded"));
        TestSupport.replies("showAd");
        assertEquals(0, NativeBridge.showAd("rewarded|199999999"));
        TestSupport.replies("showAd");
        assertEquals(Arrays.asList("rewarded:error:gromore_load_failed:3:unknown code id 199999999"), ads());
        // With no banner shown, hide_banner is expected to return 1 rather than 0.
        assertEquals(1, NativeBridge.showAd("hide_banner"));
    }

    @Test
    public void returningDuringShowClosesAfterTwoSecondsUnlessPaused() throws Exception {
        // Clears sent by hand, because this test builds its own ActivityController to drive pause
        // and resume.
        UnityPlayer.sent.clear();
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        NativeBridge.showAd("load_rewarded|" + UNIT);
        ShadowLooper.idleMainLooper();
        NativeBridge.showAd("show_rewarded|" + UNIT);
        ShadowLooper.idleMainLooper();
        // The sequence ends paused, and two seconds pass while paused. The show must therefore
        // stay open, with opened as the last event.
        host.pause().resume().pause();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("show_rewarded:opened", ads().get(ads().size() - 1));
        // Only after resuming and letting two more seconds pass does the show close. The expected
        // list then ends with closed and has no rewarded event.
        host.resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestSupport.replies("showAd"); // the video's own late events are dropped
        assertEquals(Arrays.asList("load_rewarded:loaded", "show_rewarded:loaded",
                "show_rewarded:opened", "show_rewarded:closed"), ads());
    }
}
