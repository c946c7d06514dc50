/*
 * Drives NativeBridge.firebase and NativeBridge.trackEvent under Robolectric and checks the JSON
 * replies each call sends back to Unity. Every test first starts MainActivity through
 * TestSupport.start, which empties the recorded Unity messages. The call helper then empties them
 * again before each action, so exactly one firebase reply can be matched to each action. getToken
 * is read with awaitReplies instead, because its reply only comes once its task ends.
 */
package com.raldevio.nativeadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bridge.RevenueEvent;
import com.raldevio.nativeadapter.core.NativeBridge;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    @Before
    public void start() {
        TestSupport.start();
    }

    /** Calls NativeBridge.firebase and returns its code and the one firebase reply it gave. */
    private static JSONObject call(String args, int code) throws Exception {
        // Runs any looper work still pending from the previous call before clearing. A late reply
        // from that call then lands in sent and is wiped, instead of being counted against this
        // call.
        TestSupport.replies("firebase");
        com.unity3d.player.UnityPlayer.sent.clear();
        // The args string doubles as the assertion message, so a failure names the action that
        // broke.
        assertEquals(args, code, NativeBridge.firebase(args));
        List<String> replies = TestSupport.replies("firebase");
        // Each action must answer exactly once: a missing reply or a duplicate fails here.
        assertEquals(args, 1, replies.size());
        return new JSONObject(replies.get(0));
    }

    @Test
    public void firebaseActionsAnswerUnity() throws Exception {
        // Synchronous success is 0 for every accepted action below. The reply fields then echo
        // what was set, such as userId, value or eventName.
        assertEquals("success", call("init", 0).getString("status"));
        JSONObject event = call("logEvent|level_up|{\"score\":3,\"mode\":\"hard\"}", 0);
        assertEquals("level_up", event.getString("eventName"));
        // The params JSON has two keys, score and mode, so paramCount is 2.
        assertEquals(2, event.getInt("paramCount"));
        // An empty event name and empty params still succeed under a default event name, and the
        // snake_case spelling log_event is accepted like logEvent.
        assertEquals("nativekit_firebase_test", call("log_event||", 0).getString("eventName"));
        assertEquals("u1", call("setUserId|u1", 0).getString("userId"));
        assertEquals("gold", call("setUserProperty|tier|gold", 0).getString("value"));
        assertEquals("42", call("setCustomKey|level|42", 0).getString("value"));
        // length is the character count of the message: "hello" gives 5.
        assertEquals(5, call("crashLog|hello", 0).getInt("length"));
        assertEquals("success", call("recordError|timeout|login", 0).getString("status"));

        // A rejected action still sends one reply, and call gets -2. The reply's code names the
        // cause: an unknown action, params that are not valid JSON, an empty property key, or an
        // empty crash message.
        assertEquals("unsupported_action", call("Fly_Away", -2).getString("code"));
        assertEquals("bad_params_json", call("logEvent|x|{oops", -2).getString("code"));
        assertEquals("missing_key", call("setUserProperty||gold", -2).getString("code"));
        assertEquals("missing_message", call("crashLog|", -2).getString("code"));
    }

    @Test
    public void getTokenRepliesWhenTheTaskEnds() throws Exception {
        com.unity3d.player.UnityPlayer.sent.clear();
        assertEquals(0, NativeBridge.firebase("getToken"));
        // Polls for up to ten seconds, since the token reply is sent only when the task finishes.
        JSONObject reply = new JSONObject(TestSupport.awaitReplies("firebase").get(0));
        assertEquals("getToken", reply.getString("action"));
        // No messaging service or valid key exists on this machine, so the task fails.
        assertEquals("token_error", reply.getString("code"));
    }

    @Test
    public void revenueEventReachesAnalytics() throws Exception {
        // The first pipe field "purchase" comes back as event "Purchase". The call returns
        // RESULT_ASYNC while firebase is reported as queued.
        assertEquals(NativeBridge.RESULT_ASYNC, NativeBridge.trackEvent("purchase|150000|order1|gems|2|{\"tier\":\"gold\"}"));
        JSONObject reply = new JSONObject(TestSupport.replies("trackEvent").get(0));
        assertEquals("Purchase", reply.getString("event"));
        assertEquals("queued", reply.getJSONObject("providers").getString("firebase"));
        // The payload's parameters travel with the event to analytics.
        assertEquals("gold", RevenueEvent.parse("purchase|150000|order1|gems|2|{\"tier\":\"gold\"}").parameters.get("tier"));

        com.unity3d.player.UnityPlayer.sent.clear();
        // A revenue of 0 is refused at once with RESULT_ERROR and an error reply, so only a
        // positive amount passes.
        assertEquals(NativeBridge.RESULT_ERROR, NativeBridge.trackEvent("purchase|0"));
        reply = new JSONObject(TestSupport.replies("trackEvent").get(0));
        assertEquals("positive_revenue_toman_required", reply.getString("message"));
        assertTrue(reply.getString("status").equals("error"));
    }
}
