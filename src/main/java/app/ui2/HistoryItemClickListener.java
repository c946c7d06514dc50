/*
 * Switches a HistoryDialog from its conversation list to the detail view of the tapped entry. It
 * then queues a fetch of that entry's messages on the session executor, and MessageLoadCallback
 * fills the detail list.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import app.chat.ChatSession;
import app.chat.ConversationSummary;
import app.i18n.LocaleStrings;
import app.tasks.HistoryFetchTask;

/** Single responsibility: open a history record and load its messages. */
public final class HistoryItemClickListener implements AdapterView.OnItemClickListener {
    public final HistoryDialog panel;

    public HistoryItemClickListener(HistoryDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        panel.selectedEntry = (ConversationSummary) panel.entries.get(position);
        panel.titleView.setText(LocaleStrings.translate("history.record"));
        panel.historyList.setVisibility(View.GONE);
        panel.emptyView.setVisibility(View.GONE);
        panel.detailList.setVisibility(View.VISIBLE);
        // The old messages are cleared and the adapter notified before the fetch, so a previously
        // opened record does not show while loading.
        panel.detailEntries.clear();
        ((BaseAdapter) panel.detailList.getAdapter()).notifyDataSetChanged();
        panel.loadingView.setVisibility(View.VISIBLE);
        String label = panel.selectedEntry.conversationId;
        MessageLoadCallback callback = new MessageLoadCallback(panel);
        ChatSession session = panel.session;
        String authToken = session.accountKey;
        // The task receives the selected entry's conversation id and the session's current auth token; its
        // result goes to the callback.
        HistoryFetchTask task = new HistoryFetchTask(1, session, label, callback, authToken);
        session.executor.execute(task);
    }
}
