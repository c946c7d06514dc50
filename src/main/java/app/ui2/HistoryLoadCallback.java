/*
 * Receives the loaded conversation summaries for a HistoryDialog and shows either the list or an
 * empty message. On error it shows the error text in the empty view instead.
 */
package app.ui2;

import android.view.View;
import android.widget.BaseAdapter;

import java.util.List;

import app.chat.ChatSession;
import app.chat.ConversationSummary;
import app.i18n.LocaleStrings;

public final class HistoryLoadCallback implements ChatSession.Callback {
    public final HistoryDialog panel;

    public HistoryLoadCallback(HistoryDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onSuccess(Object loaded) {
        // Unchecked cast: a loaded object that is not a list throws here, before the loading view
        // is hidden.
        List<ConversationSummary> history = (List<ConversationSummary>) loaded;
        panel.loadingView.setVisibility(View.GONE);
        panel.entries.clear();
        panel.entries.addAll(history);
        View target;
        // With no entries only the empty text is shown; the list's visibility is left as it was.
        if (panel.entries.isEmpty()) {
            panel.emptyView.setText(LocaleStrings.translate("history.empty"));
            target = panel.emptyView;
        } else {
            panel.emptyView.setVisibility(View.GONE);
            target = panel.historyList;
        }
        target.setVisibility(View.VISIBLE);
        ((BaseAdapter) panel.historyList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onError(String error) {
        panel.loadingView.setVisibility(View.GONE);
        panel.emptyView.setText(error);
        panel.emptyView.setVisibility(View.VISIBLE);
    }
}
