/*
 * Drives NativeBridge.login against the TapTapLogin class on the test classpath, whose static
 * nextOutcome the tests set to cancel or to an error message for the next login. loginReplies
 * idles the main looper, reads the login payloads and clears the list in one lock, so each read
 * sees only the replies since the previous read. The tests cover merging of requested scopes, the
 * configured scopes for empty args, cancel and failure replies, the busy reply to overlapping
 * logins, and the chooser shown when the config lists two login entries.
 */
package com.raldevio.nativeadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.raldevio.nativeadapter.core.NativeBridge;
import com.taptap.sdk.login.TapTapLogin;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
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
public class TapTapLoginTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Clears under the list's lock before the activity starts, so nothing from an earlier test
        // is read as a login reply.
        synchronized (UnityPlayer.sent) { UnityPlayer.sent.clear(); }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<JSONObject> loginReplies() throws Exception {
        // Login replies are posted to the main looper, so it is run before reading.
        ShadowLooper.idleMainLooper();
        List<JSONObject> replies = new ArrayList<>();
        String prefix = "NativeBridge.login(";
        synchronized (UnityPlayer.sent) {
            for (String line : UnityPlayer.sent) {
                // Strips "NativeBridge.login(" and the final parenthesis, leaving the JSON
                // payload.
                if (line.startsWith(prefix)) replies.add(new JSONObject(line.substring(prefix.length(), line.length() - 1)));
            }
            // Clearing inside the same lock means no reply can be lost between reading and
            // clearing by a writer that also takes this lock.
            UnityPlayer.sent.clear();
        }
        return replies;
    }

    @Test
    public void loginRepliesWithAccountAndMergedScopes() throws Exception {
        // Requested scopes are separated by ';'.
        assertEquals(0, NativeBridge.login("user_friends;user_friends"));
        List<JSONObject> replies = loginReplies();
        assertEquals(1, replies.size());
        JSONObject reply = replies.get(0);
        assertEquals("success", reply.getString("status"));
        assertEquals("taptap", reply.getString("provider"));
        // Duplicates collapse and public_profile is added when no profile scope was asked for.
        assertEquals("[\"user_friends\",\"public_profile\"]", reply.getJSONArray("scopes").toString());
        // The reply's scopes and the access token's scopes must be identical lists in the same
        // order.
        assertEquals(reply.getJSONArray("scopes").toString(),
                reply.getJSONObject("accessToken").getJSONArray("scopes").toString());
        assertFalse(reply.getString("openId").isEmpty());
    }

    @Test
    public void emptyArgsUseConfiguredScopes() throws Exception {
        NativeBridge.login("");
        // Empty args fall back to the configured scopes, which here give just public_profile.
        assertEquals("[\"public_profile\"]", loginReplies().get(0).getJSONArray("scopes").toString());
    }

    @Test
    public void cancelledAndFailedLoginsGiveTheirReplies() throws Exception {
        // "cancel" yields the bare cancel reply with the provider. Another text, here "access
        // denied", becomes the message of a login_failed error.
        TapTapLogin.nextOutcome = "cancel";
        NativeBridge.login("");
        assertEquals("{\"status\":\"cancel\",\"provider\":\"taptap\"}", loginReplies().get(0).toString());

        TapTapLogin.nextOutcome = "access denied";
        NativeBridge.login("");
        JSONObject failed = loginReplies().get(0);
        assertEquals("error", failed.getString("status"));
        assertEquals("login_failed", failed.getString("code"));
        assertEquals("access denied", failed.getString("message"));
    }

    @Test
    public void secondLoginWhileOneRunsIsBusy() throws Exception {
        NativeBridge.login("");
        // The looper has not run between the two calls, so the second login finds the first
        // unfinished. Its busy reply is therefore recorded before the first login's success.
        NativeBridge.login("");
        List<JSONObject> replies = loginReplies();
        assertEquals(2, replies.size());
        assertEquals("busy", replies.get(0).getString("code"));
        assertEquals("success", replies.get(1).getString("status"));
    }

    @Test
    public void twoLoginEntriesShowChooser() throws Exception {
        // The shipped config has one login entry: a shell is built from a config with two.
        ChannelConfig c = ChannelConfig.current;
        // Two entries that both use provider taptap, told apart only by their labels. The long
        // constructor call that follows must keep ChannelConfig's argument order.
        ArrayList<ChannelConfig.ProviderOption> login = new ArrayList<>();
        login.add(new ChannelConfig.ProviderOption("taptap", "TapTap"));
        login.add(new ChannelConfig.ProviderOption("taptap", "TapTap (2)"));
        ChannelConfig two = new ChannelConfig(c.channelId, c.logLevel, login, new ArrayList<>(), true,
                new ArrayList<>(), new ArrayList<>(), null, c.channelName, c.env, null, c.connUrl, c.reportUrl,
                null, null, null, null, new ArrayList<>(), false, false, false, false, false, false, false, false);
        // Installing a new ProviderShell as the handler makes NativeBridge use the two-entry
        // config for the rest of this test.
        NativeBridge.setHandler(new ProviderShell(activity, two, ((ShellApplication) activity.getApplication()).appServices));

        assertEquals(0, NativeBridge.login(""));
        // While the chooser is open, a second login returns -2.
        assertEquals(-2, NativeBridge.login(""));
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(chooser);
        // Picking the second entry still logs in through taptap, so the reply is success.
        shadowOf(chooser).clickOnItem(1);
        assertEquals("success", loginReplies().get(0).getString("status"));

        NativeBridge.login("");
        ShadowLooper.idleMainLooper();
        // Cancelling the chooser gives a reply with only status cancelled and no provider, unlike
        // the cancel reply from the SDK in the earlier test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("{\"status\":\"cancelled\"}", loginReplies().get(0).toString());
    }
}
