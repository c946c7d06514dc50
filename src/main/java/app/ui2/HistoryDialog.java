/*
 * Full-screen dialog that lists a session's past conversations and can switch to a message view
 * for one of them. show() reveals the loading text, hides the list and hands a FeedbackTask with a
 * HistoryLoadCallback to the session's executor, while HistoryAdapter draws whatever is held in
 * entries. The content frame stacks the conversation list, the detail list, the empty text and the
 * loading text, and their visibility decides which one is seen. selectedEntry records whether a
 * detail is open, and showList either returns from it to the list or closes the dialog.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.chat.ChatSession;
import app.chat.ConversationSummary;
import app.i18n.LocaleStrings;
import app.task.FeedbackTask;

public final class HistoryDialog extends Dialog {

    /**
     * Supplies the executor and accountKey that show() uses to start loading.
     */
    public final ChatSession session;
    /**
     * Backing list for HistoryAdapter; getView casts each item to ConversationSummary, so any
     * other type stored here fails when its row is drawn.
     */
    public final ArrayList entries = new ArrayList();
    /**
     * Passed to the MessageAdapter of detailList as that list's data.
     */
    public final ArrayList detailEntries = new ArrayList();

    public final FrameLayout contentFrame;
    public final TextView titleView;
    public final ListView historyList;
    public final ListView detailList;
    public final TextView emptyView;
    public final TextView loadingView;
    /**
     * Non-null while a conversation's detail is meant to be open; showList uses it to choose
     * between going back to the list and dismissing.
     */
    public ConversationSummary selectedEntry;

    public HistoryDialog(Activity activity, ChatSession session) {
        super(activity);
        this.session = session;
        // The feature has to be requested before setContentView below or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // The dialog fills the screen.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        LinearLayout root = new LinearLayout(activity);
        // The header, the divider, then the content frame, stacked top to bottom.
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        // Header
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        // The back button and the title are centred vertically in the row.
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(ViewFactory.dpToPx(activity, 12),
                ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 12),
                ViewFactory.dpToPx(activity, 8));

        TextView backBtn = ViewFactory.createTextView(activity,
                LocaleStrings.translate("history.back"), 14, -2022117);
        backBtn.setPadding(ViewFactory.dpToPx(activity, 4),
                ViewFactory.dpToPx(activity, 8), ViewFactory.dpToPx(activity, 12),
                ViewFactory.dpToPx(activity, 8));
        // The back tap is routed through ActionClickListener with kind 0 and this dialog as its
        // target.
        backBtn.setOnClickListener(new ActionClickListener(this, 0));
        header.addView(backBtn);

        titleView = ViewFactory.createTextView(activity,
                LocaleStrings.translate("history.title"), 16, -14736599);
        titleView.getPaint().setFakeBoldText(true);
        header.addView(titleView);

        root.addView(header);
        root.addView(ViewFactory.createDivider(activity));

        // Content area (list or detail)
        contentFrame = new FrameLayout(activity);
        // Height 0 with weight 1 lets the frame take all the height left below the header and the
        // divider.
        root.addView(contentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

        // Conversation list
        historyList = new ListView(activity);
        // List dividers are turned off because each row from HistoryAdapter draws its own
        // separator.
        historyList.setDivider(null);
        historyList.setDividerHeight(0);
        historyList.setAdapter(new HistoryAdapter());
        historyList.setBackgroundColor(Color.WHITE);
        // Taps on a conversation go to HistoryItemClickListener, which receives this dialog.
        historyList.setOnItemClickListener(new HistoryItemClickListener(this));
        contentFrame.addView(historyList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Detail message list
        detailList = new ListView(activity);
        detailList.setDivider(null);
        detailList.setDividerHeight(0);
        detailList.setBackgroundColor(-526086);
        // The detail list starts hidden, so the conversation list is what shows first.
        detailList.setVisibility(View.GONE);
        detailList.setAdapter(new MessageAdapter(activity, detailEntries));
        contentFrame.addView(detailList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Empty overlay
        emptyView = ViewFactory.createTextView(activity, "", 13, -7696487);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        // The overlay is centred in the frame, drawn above both lists.
        contentFrame.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Loading overlay
        loadingView = ViewFactory.createTextView(activity,
                LocaleStrings.translate("history.loading"), 13, -7696487);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setVisibility(View.GONE);
        contentFrame.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setContentView(root);
        // The layout is set again after setContentView, and FLAG_DIM_BEHIND is cleared so the
        // content behind the full-screen dialog is not dimmed.
        Window w2 = getWindow();
        if (w2 != null) {
            w2.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            w2.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void show() {
        super.show();
        loadingView.setVisibility(View.VISIBLE);
        historyList.setVisibility(View.GONE);

        HistoryLoadCallback cb = new HistoryLoadCallback(this);
        session.executor.execute(
                new FeedbackTask(session, session.accountKey, cb, 1));
    }

    /**
     * Back action: with a detail open, it clears selectedEntry, restores the title, hides the
     * detail list and shows either the conversation list or, when entries is empty, the centered
     * empty message; with no detail open, it dismisses the dialog.
     */
    public final void showList() {
        if (selectedEntry != null) {
            selectedEntry = null;
            titleView.setText(LocaleStrings.translate("history.title"));
            detailList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            historyList.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
            if (entries.isEmpty()) {
                emptyView.setText(LocaleStrings.translate("history.empty"));
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            dismiss();
        }
    }

    // Inner adapter for conversation list
    public final class HistoryAdapter extends BaseAdapter {

        /**
         * Uses the device's default locale; one instance is reused for all rows of this adapter.
         */
        public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they are not stable when entries changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context ctx = parent.getContext();
            LinearLayout container = new LinearLayout(ctx);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(ViewFactory.dpToPx(ctx, 16),
                    ViewFactory.dpToPx(ctx, 12), ViewFactory.dpToPx(ctx, 16),
                    ViewFactory.dpToPx(ctx, 12));
            container.setBackgroundColor(Color.WHITE);

            ConversationSummary entry = (ConversationSummary) entries.get(position);

            // Agent name
            String agentName;
            // Name rules in order: a kind equal to "bot" (null-safe) gives the translated
            // bot label, a non-empty agentName is shown as the name itself, and anything else falls
            // back to the translated agent label.
            if ("bot".equals(entry.kind)) {
                agentName = LocaleStrings.translate("history.bot");
            } else if (entry.agentName != null && !entry.agentName.isEmpty()) {
                agentName = entry.agentName;
            } else {
                agentName = LocaleStrings.translate("history.agent");
            }

            // Time
            long displayTime = entry.endTime > 0 ? entry.endTime : entry.startTime;

            // Top row: agent name + time
            LinearLayout topRow = new LinearLayout(ctx);
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView agentView = ViewFactory.createTextView(ctx, agentName, 14, -14736599);
            agentView.getPaint().setFakeBoldText(true);
            // Width 0 with weight 1 lets the name take the remaining width and pushes the time to
            // the right edge.
            topRow.addView(agentView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));

            String timeStr = displayTime > 0 ? dateFormat.format(new Date(displayTime)) : "";
            TextView timeView = ViewFactory.createTextView(ctx, timeStr, 11, -5854283);
            topRow.addView(timeView);
            container.addView(topRow);

            // Summary / last message
            String summary = entry.lastMessage;
            // A null or empty last message is replaced by the translated no-messages text, and the view
            // caps it at two lines.
            String statusText = (summary != null && !summary.isEmpty())
                    ? entry.lastMessage : LocaleStrings.translate("history.noMessages");
            TextView statusView = ViewFactory.createTextView(ctx, statusText, 13, -7696487);
            statusView.setPadding(0, ViewFactory.dpToPx(ctx, 4), 0, 0);
            statusView.setMaxLines(2);
            container.addView(statusView);

            // Star rating
            if (entry.rating > 0) {
                TextView ratingView = ViewFactory.createTextView(ctx,
                        "★ " + entry.rating, 12, -1007584);
                ratingView.setPadding(0, ViewFactory.dpToPx(ctx, 4), 0, 0);
                container.addView(ratingView);
            }

            // Separator line
            View sep = new View(ctx);
            sep.setBackgroundColor(-986636);
            // The container and a 1dp separator are wrapped in a vertical row, and that row is
            // what the list displays.
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(sep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(ctx, 1)));
            return row;
        }
    }
}
