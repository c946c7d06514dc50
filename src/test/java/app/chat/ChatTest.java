package app.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.support.UserProperties;
import app.tasks.HistoryFetchTask;
import app.ui2.ChatView;
import app.ui2.MessageAdapter;
import app.ui2.ProfileCallback;
import app.ui2.ProfileDialog;
import chatserver.ChatServer;
import com.raldevio.chatsdk.ChatActivity;
import com.raldevio.chatsdk.ChatSdk;
import com.raldevio.nativeadapter.ChannelConfig;
import com.raldevio.nativeadapter.CustomerServiceBridge;
import com.raldevio.nativeadapter.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    ChatServer server;
    Activity host;

    @Before public void setUp() throws Exception {
        server = new ChatServer(0, 120_000);
        ChatConfig cfg = new ChatConfig();
        cfg.baseUrl = "http://127.0.0.1:" + server.port() + "/";
        ChatSdk.configure(cfg);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void tearDown() { server.stop(); }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    ChatActivity chat;

    ChatSession openGuest() throws Exception {
        ChatSdk.open(host, new UserProperties());
        Intent intent = shadowOf(host).getNextStartedActivity();
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatSession session = chat.chatController;
        assertSame(session, chat.chatView.session);
        waitFor(() -> session.connectionState == 2 && !session.accountKey.isEmpty());
        return session;
    }

    static boolean hasAgentReply(ChatSession s, String words) {
        for (ChatMessage m : s.messages) if ("agent".equals(m.senderRole) && m.text.contains(words)) return true;
        return false;
    }

    @Test public void guestChatGetsAgentRepliesAndReconnects() throws Exception {
        ChatSession session = openGuest();
        session.sendMessage("   ");
        assertTrue(session.messages.isEmpty());

        session.sendMessage("where is my order");
        waitFor(() -> session.chatState == 2 && hasAgentReply(session, "where is my order"));
        String conversation = session.conversationId;
        assertNotNull(conversation);

        session.sendMessage("order 42");
        waitFor(() -> hasAgentReply(session, "order 42"));
        for (ChatMessage m : session.messages) assertNotEquals(0, m.state);

        Object before = session.socket;
        server.dropSockets();
        waitFor(() -> session.socket != null && session.socket != before && session.connectionState == 2);
        session.sendMessage("after reconnect");
        waitFor(() -> hasAgentReply(session, "after reconnect"));
        assertEquals(conversation, session.conversationId);

        // A row recycled from a message of the same view type is laid out as a new row would be.
        ChatMessage notice = new ChatMessage();
        notice.senderRole = "system";
        notice.text = "agent left";
        session.messages.add(notice);
        MessageAdapter adapter = chat.chatView.messageAdapter;
        ViewGroup list = chat.chatView.messageList;
        for (int i = 0; i < adapter.getCount(); i++)
            for (int j = 0; j < adapter.getCount(); j++) {
                if (adapter.getItemViewType(i) != adapter.getItemViewType(j)) continue;
                LinearLayout fresh = (LinearLayout) adapter.getView(j, null, list);
                LinearLayout recycled = (LinearLayout) adapter.getView(j, adapter.getView(i, null, list), list);
                assertEquals(fresh.getGravity(), recycled.getGravity());
                assertEquals(fresh.getChildCount(), recycled.getChildCount());
            }
    }

    @Test public void aGuestWhoseKeyTheRestartedServerRefusesSignsInAgain() throws Exception {
        ChatSession session = openGuest();
        send(chat.chatView, "before restart");
        String oldKey = session.accountKey;
        int port = server.port();
        server.stop();
        server = new ChatServer(port, 120_000);
        session.executor.execute(new FetchStatusTask(session)); // as the chat does on resume
        waitFor(() -> !session.accountKey.isEmpty() && !oldKey.equals(session.accountKey) && session.connectionState == 2);
        assertFalse(session.offline);
        assertEquals(session.accountKey, session.storage.prefs.getString("token", ""));
    }

    void send(ChatView view, String text) throws Exception {
        view.inputField.setText(text);
        view.sendButton.performClick();
        waitFor(() -> hasAgentReply(view.session, "\"" + text + "\""));
    }

    @Test public void signingOutThenBackInAsGuestConnectsAgain() throws Exception {
        ChatSession session = openGuest();
        ChatView view = chat.chatView;
        send(view, "before sign-out");

        view.menuButton.performClick();
        ViewGroup drawer = (ViewGroup) ((ViewGroup) view.optionsDialog.findViewById(android.R.id.content)).getChildAt(0);
        drawer.getChildAt(3).performClick(); // drawer.logout
        assertTrue(session.offline);
        assertEquals(View.VISIBLE, view.overlay.getVisibility());

        view.overlay.guestButton.performClick();
        waitFor(() -> !session.offline && session.connectionState == 2 && session.socket != null);
        send(view, "first after sign-in");
        send(view, "second after sign-in");
    }

    @Test public void historyPagesRatingAndProfile() throws Exception {
        ChatSession session = openGuest();
        session.sendMessage("q0");
        waitFor(() -> session.chatState == 2 && hasAgentReply(session, "q0"));
        for (int i = 1; i < 12; i++) {
            String q = "q" + i;
            session.sendMessage(q);
            waitFor(() -> hasAgentReply(session, "\"" + q + "\""));
        }
        List<Object> loaded = new ArrayList<>();
        ChatSession.Callback collect = new ChatSession.Callback() {
            public void onSuccess(Object value) { loaded.add(value); }
            public void onError(String message) { loaded.add(message); }
        };
        new HistoryFetchTask(1, session, session.conversationId, collect, session.accountKey).run();
        waitFor(() -> !loaded.isEmpty());
        List<?> all = (List<?>) loaded.get(0);
        assertEquals(24, all.size()); // two pages of the server's 20
        assertEquals("q0", ((ChatMessage) all.get(0)).text);

        String conversation = session.conversationId;
        assertEquals(1, session.frames.submitRating(5, session.accountKey, conversation, "quick"));
        assertEquals(5, session.frames.fetchConversations(session.accountKey).get(0).rating);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileDialog dialog = new ProfileDialog(activity, session, "");
        for (EditText field : new EditText[]{dialog.oldPasswordField, dialog.newPasswordField, dialog.confirmPasswordField})
            assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        new UserInfoTask(session, "Neo", "", "a", "b", new ProfileCallback(dialog)).run();
        waitFor(() -> dialog.errorView.getVisibility() == View.VISIBLE);
        new UserInfoTask(session, "Neo", "", "", "", new ProfileCallback(dialog)).run();
        waitFor(() -> "Neo".equals(session.visitorName));
        assertEquals("Neo", session.storage.prefs.getString("nickname", ""));
    }

    @Test public void bridgeOpensTheChatElseTheConfiguredUrl() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChannelConfig c = ChannelConfig.current;
        assertEquals("", c.customerServiceUrl);
        ChatSdk.openCurrentActivity(); // from the host activity that MainActivity set
        assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // This channel has no URL: the bridge opens the in-app chat with the player's properties.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        assertFalse(CustomerServiceBridge.openSigned("", "sig", 0L, 0));
        assertTrue(CustomerServiceBridge.openSigned("player-7", "sig", 1700000000L, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        waitFor(() -> chat.chatController.connectionState == 2 && !chat.chatController.accountKey.isEmpty());

        // A configured URL takes precedence and is opened as a web link.
        String url = "http://127.0.0.1:" + server.port() + "/help";
        ChannelConfig.current = new ChannelConfig(c.channelId, c.logLevel, new ArrayList<>(), new ArrayList<>(), true,
                new ArrayList<>(), new ArrayList<>(), url, c.channelName, c.env, null, c.connUrl, c.reportUrl,
                null, null, null, null, new ArrayList<>(Arrays.asList("en")), false, false, false, false, false, false, false, false);
        assertTrue(CustomerServiceBridge.openGuest(0));
        shadowOf(Looper.getMainLooper()).idle();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }
}
