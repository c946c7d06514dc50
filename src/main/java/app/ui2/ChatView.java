/*
 * Builds the chat screen in code and keeps it in step with a ChatSession. A vertical root holds a
 * title bar, a resume panel, the message list with a typing line over its bottom edge, a row of
 * suggestion chips and the input row; a LoginView overlay and a toast sit above the root in this
 * FrameLayout. The constructor only creates views and wires listeners, then calls refresh(), which
 * reads the session's fields and sets text, colors and visibility on every one of those views.
 * refresh() must run on the UI thread because it touches views directly, and showToast() uses a
 * main-looper Handler to hide the toast later.
 */
package app.ui2;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.chat.ChatSession;
import app.chat.PageRange;
import app.chat.SessionToken;
import app.i18n.LocaleStrings;
import app.response.ChatResponse;
import app.icons.ChatIconLoader;
import app.tasks.ConfigTask;

/** Single responsibility: activity-level chat room composition. */
public final class ChatView extends FrameLayout implements ChatSession.SessionListener {
    public static final int UNSET = 0;

    public final Activity activity;
    public final ChatSession session;
    /**
     * Bound to the main looper, so tasks posted here run on the UI thread no matter which thread
     * calls showToast().
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final TextView menuButton;
    public final TextView titleText;
    public final TextView unreadBadge;
    public final View statusDot;
    public final TextView statusText;
    public final TextView transferButton;
    public final LinearLayout resumePanel;
    public final TextView resumeTitle;
    public final TextView resumeHint;
    public final TextView endButton;
    public final TextView continueButton;
    public final ListView messageList;
    public final MessageAdapter messageAdapter;
    public final TextView typingIndicator;
    public final FlowLayout suggestionBar;
    public final EditText inputField;
    public final TextView sendButton;
    public final LoginView overlay;
    public final TextView toastView;
    public final ConfigTask hideToastTask;

    /**
     * Holds session.chatState as last read by refresh(); refresh() sets it at its start and again
     * when the chips are rebuilt or hidden.
     */
    public int lastChatState;
    /**
     * Cache key of the suggestion chips now shown. It is null while the bar is hidden, so the next
     * time the bar appears the key cannot match and the chips are rebuilt.
     */
    public String renderedKey;
    public HistoryDialog historyPanel;
    public RatingDialog ratingDialog;
    public ProfileDialog profileDialog;
    public long lastShownAt;
    public android.app.Dialog optionsDialog;

    /**
     * Builds the view tree in on-screen order: title bar, divider, resume panel, chat area,
     * suggestion bar, divider, input row. The overlay and toast are added to this FrameLayout
     * after the root, so they draw above it. Each view starts in a neutral or hidden state, and
     * the final refresh() applies the real session state.
     */
    public ChatView(Activity activity, ChatSession session) {
        super(activity);
        this.activity = activity;
        this.session = session;
        setBackgroundColor(0xFFF7F8FA);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The root fills the whole FrameLayout. The overlay and toast added later use the same
        // parent and stack on top of it.
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout titleBar = new LinearLayout(activity);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(Color.WHITE);
        titleBar.setPadding(ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 10), ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 10));

        menuButton = ViewFactory.createTextView(activity, "\u2630", 20, 0xFF1F2329);
        menuButton.setPadding(ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 4), ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 4));
        menuButton.setOnClickListener(new DrawerClickListener(this, 0));
        titleBar.addView(menuButton);

        TextView avatar = ViewFactory.createTextView(activity, LocaleStrings.translate("brand.avatar"), 14, Color.WHITE);
        avatar.setGravity(Gravity.CENTER);
        GradientDrawable avatarBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFE1251B, 0xFFF0603C});
        avatarBg.setCornerRadius(ViewFactory.dpToPx(activity, 17));
        avatar.setBackground(avatarBg);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 34), ViewFactory.dpToPx(activity, 34));
        avatarParams.leftMargin = ViewFactory.dpToPx(activity, 2);
        titleBar.addView(avatar, avatarParams);

        LinearLayout titleBox = new LinearLayout(activity);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.setPadding(ViewFactory.dpToPx(activity, 10), 0, 0, 0);
        // Width 0 with weight 1 makes the title block take all space left between the avatar and
        // the transfer button, pushing the button to the right edge.
        titleBar.addView(titleBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout primaryTitle = new LinearLayout(activity);
        primaryTitle.setOrientation(LinearLayout.HORIZONTAL);
        primaryTitle.setGravity(Gravity.CENTER_VERTICAL);
        titleBox.addView(primaryTitle);

        titleText = ViewFactory.createTextView(activity, LocaleStrings.translate("app.title.bot"), 16, 0xFF1F2329);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        primaryTitle.addView(titleText);

        unreadBadge = ViewFactory.createTextView(activity, "", 10, Color.WHITE);
        unreadBadge.setGravity(Gravity.CENTER);
        unreadBadge.setPadding(ViewFactory.dpToPx(activity, 5), 0, ViewFactory.dpToPx(activity, 5), 0);
        unreadBadge.setBackground(ViewFactory.roundedDrawable(ViewFactory.dpToPx(activity, 8), 0, 0xFFE1251B, Color.TRANSPARENT));
        // Starts hidden and is shown by refresh() only when session.unreadCount is above zero and the
        // session is not offline.
        unreadBadge.setVisibility(GONE);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewFactory.dpToPx(activity, 16));
        badgeParams.leftMargin = ViewFactory.dpToPx(activity, 6);
        primaryTitle.addView(unreadBadge, badgeParams);

        LinearLayout statusLine = new LinearLayout(activity);
        statusLine.setOrientation(LinearLayout.HORIZONTAL);
        statusLine.setGravity(Gravity.CENTER_VERTICAL);
        statusLine.setPadding(0, ViewFactory.dpToPx(activity, 3), 0, 0);
        titleBox.addView(statusLine);

        statusDot = new View(activity);
        statusDot.setBackground(ViewFactory.roundedDrawable(ViewFactory.dpToPx(activity, 3), 0, 0xFFC9CED6, Color.TRANSPARENT));
        statusLine.addView(statusDot, new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 6), ViewFactory.dpToPx(activity, 6)));

        statusText = ViewFactory.createTextView(activity, LocaleStrings.translate("status.connecting"), 12, 0xFF8A8F99);
        statusText.setPadding(ViewFactory.dpToPx(activity, 5), 0, 0, 0);
        statusLine.addView(statusText);

        transferButton = ViewFactory.createTextView(activity, LocaleStrings.translate("action.transfer"), 13, 0xFFE1251B);
        transferButton.setPadding(ViewFactory.dpToPx(activity, 10), ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 6), ViewFactory.dpToPx(activity, 8));
        transferButton.setOnClickListener(new ProfileClickListener(this, 0));
        titleBar.addView(transferButton);
        root.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(ViewFactory.createDivider(activity));

        resumePanel = new LinearLayout(activity);
        resumePanel.setOrientation(LinearLayout.VERTICAL);
        resumePanel.setBackgroundColor(0xFFFFF8F0);
        resumePanel.setPadding(ViewFactory.dpToPx(activity, 14), ViewFactory.dpToPx(activity, 10), ViewFactory.dpToPx(activity, 14), ViewFactory.dpToPx(activity, 10));
        // Hidden here; refresh() shows it only for a pending result during chatState 1 while
        // online.
        resumePanel.setVisibility(GONE);
        resumeTitle = ViewFactory.createTextView(activity, "", 13, 0xFF1F2329);
        resumeTitle.setTypeface(Typeface.DEFAULT_BOLD);
        resumePanel.addView(resumeTitle);
        resumeHint = ViewFactory.createTextView(activity, "", 12, 0xFF8A8F99);
        resumeHint.setPadding(0, ViewFactory.dpToPx(activity, 2), 0, ViewFactory.dpToPx(activity, 8));
        resumePanel.addView(resumeHint);
        LinearLayout resumeActions = new LinearLayout(activity);
        resumeActions.setOrientation(LinearLayout.HORIZONTAL);
        resumeActions.setGravity(Gravity.END);
        endButton = ViewFactory.createTextView(activity, LocaleStrings.translate("action.end"), 13, 0xFF8A8F99);
        endButton.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 6), ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 6));
        endButton.setOnClickListener(new DispatchClickListener(3, session));
        resumeActions.addView(endButton);
        continueButton = ViewFactory.createTextView(activity, LocaleStrings.translate("resume.continue"), 13, 0xFFE1251B);
        continueButton.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 6), ViewFactory.dpToPx(activity, 4), ViewFactory.dpToPx(activity, 6));
        continueButton.setOnClickListener(new DispatchClickListener(0, session));
        resumeActions.addView(continueButton);
        resumePanel.addView(resumeActions);
        root.addView(resumePanel);

        FrameLayout chatArea = new FrameLayout(activity);
        messageList = new ListView(activity);
        // A null divider plus zero height removes the lines between rows, so message bubbles
        // control their own spacing.
        messageList.setDivider(null);
        messageList.setDividerHeight(0);
        messageList.setStackFromBottom(false);
        messageList.setPadding(0, ViewFactory.dpToPx(activity, 8), 0, ViewFactory.dpToPx(activity, 8));
        messageList.setClipToPadding(false);
        messageList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        messageList.setBackgroundColor(0xFFF7F8FA);
        // The adapter receives session.messages itself, the same list object the session holds,
        // not a copy.
        messageAdapter = new MessageAdapter(activity, session.messages);
        messageList.setAdapter(messageAdapter);
        chatArea.addView(messageList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        typingIndicator = ViewFactory.createTextView(activity, LocaleStrings.translate("chat.typing"), 12, 0xFF8A8F99);
        typingIndicator.setPadding(ViewFactory.dpToPx(activity, 16), ViewFactory.dpToPx(activity, 6), 0, ViewFactory.dpToPx(activity, 10));
        typingIndicator.setVisibility(GONE);
        // The chat area is a FrameLayout, so the typing line is drawn over the bottom of the
        // message list instead of shrinking it.
        chatArea.addView(typingIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Height 0 with weight 1 gives the chat area all vertical space not used by the title bar,
        // resume panel, suggestion bar and input row.
        root.addView(chatArea, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        suggestionBar = new FlowLayout(activity);
        suggestionBar.setBackgroundColor(Color.WHITE);
        suggestionBar.setVisibility(GONE);
        suggestionBar.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 8));
        root.addView(suggestionBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(ViewFactory.createDivider(activity));

        LinearLayout inputArea = new LinearLayout(activity);
        inputArea.setOrientation(LinearLayout.HORIZONTAL);
        inputArea.setGravity(Gravity.BOTTOM);
        inputArea.setBackgroundColor(Color.WHITE);
        inputArea.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 10), ViewFactory.dpToPx(activity, 8));

        inputField = new EditText(activity);
        inputField.setHint(LocaleStrings.translate("chat.placeholder.bot"));
        inputField.setTextSize(14);
        // Starts with the unfocused look; the focus listener is given this view so it can swap the
        // background when focus changes.
        inputField.setBackground(createInputBackground(false));
        inputField.setPadding(ViewFactory.dpToPx(activity, 14), ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 14), ViewFactory.dpToPx(activity, 8));
        inputField.setMaxLines(4);
        // Caps typed or pasted text at 1000 characters. Taller input is limited to four visible
        // lines by the line above.
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        inputField.setOnFocusChangeListener(new FocusBackgroundListener(this));
        inputArea.addView(inputField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        sendButton = ViewFactory.createTextView(activity, LocaleStrings.translate("action.send"), 14, 0xFFE1251B);
        sendButton.setTypeface(Typeface.DEFAULT_BOLD);
        sendButton.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 8));
        sendButton.setOnClickListener(new DrawerClickListener(this, 1));
        inputArea.addView(sendButton);
        root.addView(inputArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        overlay = new LoginView(activity, session, new ChatIconLoader(2, activity));
        // Added after the root with full size, so it covers the whole chat screen while it is
        // visible.
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        toastView = ViewFactory.createTextView(activity, "", 13, Color.WHITE);
        toastView.setGravity(Gravity.CENTER);
        toastView.setPadding(ViewFactory.dpToPx(activity, 14), ViewFactory.dpToPx(activity, 9), ViewFactory.dpToPx(activity, 14), ViewFactory.dpToPx(activity, 9));
        toastView.setBackground(ViewFactory.roundedDrawable(ViewFactory.dpToPx(activity, 18), 0, 0xCC000000, Color.TRANSPARENT));
        toastView.setVisibility(GONE);
        LayoutParams toastParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Sits 90dp above the bottom, centered, clearing the input row. It is added last, so it
        // draws above the overlay too.
        toastParams.bottomMargin = ViewFactory.dpToPx(activity, 90);
        addView(toastView, toastParams);

        hideToastTask = new ConfigTask(3, this);
        // Runs once so the first frame shows the session's current state instead of the
        // placeholder texts set above.
        refresh();
    }

    /**
     * Gives a 10dp-radius rounded shape with a 1dp stroke. Focused, it uses white and a light red;
     * unfocused, it uses the screen's grey 0xFFF7F8FA and a pale grey, so an idle field blends
     * into the background.
     */
    public final GradientDrawable createInputBackground(boolean focused) {
        return ViewFactory.roundedDrawable(ViewFactory.dpToPx(activity, 10), ViewFactory.dpToPx(activity, 1),
                focused ? Color.WHITE : 0xFFF7F8FA,
                focused ? 0xFFF0B3A8 : 0xFFECEEF2);
    }

    /**
     * Dismisses a dialog that is still showing before creating the new one, so only one stays on
     * screen and the old one is not left without a reference. A dialog already closed is simply
     * replaced.
     */
    public final void showRatingDialog(String conversationId, String agentName) {
        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }
        ratingDialog = new RatingDialog(activity, session, conversationId, agentName);
        ratingDialog.show();
    }

    /**
     * Maps session state onto every view. Status is decided by the first matching case: offline,
     * then connectionState 1 or 3, then chatState 1, then unknown agent status, then the agentsOnline
     * flag. Example: online, connectionState 2, chatState 2, agentStatusKnown true, agentsOnline false
     * gives "status.noAgents" with a grey dot.
     */
    public final void refresh() {
        lastChatState = session.chatState;
        titleText.setText(LocaleStrings.translate(session.chatState == 1 ? "app.title.bot" : "app.title.human"));

        String statusLabel;
        int statusColor;
        // Offline is checked first, so it overrides every connection and chat state. The dot is
        // rebuilt with the chosen color each time rather than tinted.
        if (session.offline) {
            statusLabel = LocaleStrings.translate("status.unauthorized");
            statusColor = 0xFFC9CED6;
        } else if (session.connectionState == 1) {
            statusLabel = LocaleStrings.translate("status.connecting");
            statusColor = 0xFFF0A020;
        } else if (session.connectionState == 3) {
            statusLabel = LocaleStrings.translate("status.offline");
            statusColor = 0xFFC9CED6;
        } else if (session.chatState == 1) {
            statusLabel = LocaleStrings.translate("app.status.auto");
            statusColor = 0xFF22A06B;
        } else if (!session.agentStatusKnown) {
            statusLabel = LocaleStrings.translate("status.connecting");
            statusColor = 0xFFF0A020;
        } else {
            statusLabel = session.agentsOnline ? LocaleStrings.translate("status.agentsOnline") : LocaleStrings.translate("status.noAgents");
            statusColor = session.agentsOnline ? 0xFF22A06B : 0xFFC9CED6;
        }
        statusText.setText(statusLabel);
        statusDot.setBackground(ViewFactory.roundedDrawable(ViewFactory.dpToPx(activity, 3), 0, statusColor, Color.TRANSPARENT));

        // Counts above 99 are clamped in the label, so an unreadCount of 150 shows "99+". A count of 0,
        // or offline, hides the badge.
        if (session.unreadCount > 0 && !session.offline) {
            unreadBadge.setText(session.unreadCount > 99 ? "99+" : String.valueOf(session.unreadCount));
            unreadBadge.setVisibility(VISIBLE);
        } else {
            unreadBadge.setVisibility(GONE);
        }

        // Offline hides the button. In chatState 1 it reads transfer, or transferring and disabled
        // while session.closed is true. In every other state it reads end and stays enabled.
        if (session.offline) {
            transferButton.setVisibility(GONE);
        } else if (session.chatState == 1) {
            transferButton.setVisibility(VISIBLE);
            transferButton.setText(LocaleStrings.translate(session.closed ? "action.transferring" : "action.transfer"));
            transferButton.setEnabled(!session.closed);
        } else {
            transferButton.setVisibility(VISIBLE);
            transferButton.setText(LocaleStrings.translate("action.end"));
            transferButton.setEnabled(true);
        }

        // Shown only when a pending result exists, chatState is 1 and the session is online.
        // Otherwise it is hidden and its texts keep their previous values.
        boolean showResume = session.pendingResult != null && session.chatState == 1 && !session.offline;
        resumePanel.setVisibility(showResume ? VISIBLE : GONE);
        if (showResume) {
            ChatResponse pending = session.pendingResult;
            boolean hasPendingRange = pending.isActive();
            PageRange pageRange = pending.pageRange;
            // With an inactive result, a null page range or an agentsOnline of 0 or less selects
            // the "offline" texts, while a positive one selects the "queue" texts. Example: inactive,
            // pageRange.agentsOnline 3 gives "resume.queue.title".
            boolean isQueue = !hasPendingRange && (pageRange == null || pageRange.agentsOnline <= 0);
            boolean isActive = pending.isActive();
            resumeTitle.setText(LocaleStrings.translate(isActive ? "resume.active.title" : (isQueue ? "resume.offline.title" : "resume.queue.title")));
            String hint = LocaleStrings.translate(isActive ? "resume.active.hint" : (isQueue ? "resume.offline.hint" : "resume.queue.hint"));
            // Adds a second line to the hint, replacing "{count}" with the same clamped count the
            // badge uses.
            if (session.unreadCount > 0) {
                hint += "\n" + LocaleStrings.translate("resume.unread").replace("{count}", session.unreadCount > 99 ? "99+" : String.valueOf(session.unreadCount));
            }
            resumeHint.setText(hint);
            endButton.setText(LocaleStrings.translate("action.end"));
            continueButton.setText(LocaleStrings.translate("resume.continue"));
            continueButton.setVisibility(VISIBLE);
        }

        typingIndicator.setVisibility(session.typing ? VISIBLE : GONE);
        inputField.setHint(LocaleStrings.translate(session.chatState == 1 ? "chat.placeholder.bot" : "chat.placeholder.human"));
        sendButton.setText(LocaleStrings.translate("action.send"));
        boolean inputEnabled = !session.offline && session.isInputEnabled();
        // The send button is always left clickable, even when input is off; only its color
        // switches between red and grey, so its click listener still runs in every state.
        sendButton.setEnabled(true);
        sendButton.setTextColor(inputEnabled ? 0xFFE1251B : 0xFFA6ABB5);
        inputField.setEnabled(!session.offline);
        // In chatState 2, if input is off while online and connectionState is not 2, the hint
        // becomes a retry prompt in place of the human-chat placeholder.
        if (!inputEnabled && session.chatState == 2 && session.connectionState != 2 && !session.offline) {
            inputField.setHint(LocaleStrings.translate("action.retryConnect"));
        }

        // Chips appear only in chatState 1, while online, with a non-empty session.suggestions.
        boolean showSuggestions = session.chatState == 1 && !session.offline && !session.suggestions.isEmpty();
        suggestionBar.setVisibility(showSuggestions ? VISIBLE : GONE);
        if (!showSuggestions) {
            // Clearing the key forces a full rebuild the next time the bar becomes visible, even
            // if the tokens are the same.
            renderedKey = null;
            lastChatState = session.chatState;
        } else {
            ArrayList<SessionToken> tokens = session.suggestions;
            int suggestionCount = Math.min(5, tokens.size());
            // The key is config.locale followed by "|" and each of the first five tokens at most.
            // Example: key "k" with tokens a and b gives "k|a|b". Tokens past the fifth never
            // affect the key or the chips.
            StringBuilder keyBuilder = new StringBuilder(session.config.locale);
            for (int i = 0; i < suggestionCount; i++) {
                keyBuilder.append('|').append(tokens.get(i).token);
            }
            // Rebuild the chips only when the suggestions or the chat state changed.
            if (!keyBuilder.toString().equals(renderedKey) || lastChatState != session.chatState) {
                renderedKey = keyBuilder.toString();
                lastChatState = session.chatState;
                suggestionBar.removeAllViews();

                // Creates one chip for each token counted in the key, in list order, after the
                // old chips are removed.
                for (int i = 0; i < suggestionCount; i++) {
                    SessionToken item = tokens.get(i);
                    TextView chip = ViewFactory.createTextView(activity, item.token, 13, 0xFF1F2329);
                    chip.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 7), ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 7));
                    chip.setBackground(ViewFactory.roundedDrawable(ViewFactory.dpToPx(activity, 16), 0, 0xFFF2F3F5, Color.TRANSPARENT));
                    // Each chip's listener gets this view and its own token text, captured when
                    // the chip is built.
                    chip.setOnClickListener(new ConfirmClickListener(0, this, item.token));
                    suggestionBar.addView(chip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        // Runs last, so the overlay updates from the same session state as the rest of the screen.
        overlay.refreshText();
    }

    /**
     * Shows a message in the toast view and posts the hide task to run 2200 ms later on the main
     * handler.
     */
    public final void showToast(String message) {
        // Null or empty messages are ignored, so the current toast and its timer stay as they are.
        if (message == null || message.isEmpty()) {
            return;
        }
        toastView.setText(message);
        toastView.setVisibility(VISIBLE);
        // Removes any earlier pending run before posting, so a new message restarts the 2200 ms
        // timer instead of being hidden early by an older one.
        mainHandler.removeCallbacks(hideToastTask);
        mainHandler.postDelayed(hideToastTask, 2200);
    }
}
