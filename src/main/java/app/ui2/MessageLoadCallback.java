/*
 * Replaces a HistoryDialog's detail entries with the loaded messages and refreshes the detail
 * list. On an empty result or an error it shows a text in the empty view.
 */
package app.ui2;

import android.view.View;
import android.widget.BaseAdapter;

import java.util.List;

import app.chat.ChatSession;
import app.i18n.LocaleStrings;

public final class MessageLoadCallback implements ChatSession.Callback {
    public final HistoryDialog panel;

    public MessageLoadCallback(HistoryDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onSuccess(Object loaded) {
        List messages = (List) loaded;
        panel.loadingView.setVisibility(View.GONE);
        panel.detailEntries.clear();
        panel.detailEntries.addAll(messages);
        ((BaseAdapter) panel.detailList.getAdapter()).notifyDataSetChanged();
        // The empty view was hidden when the entry was tapped, so it reappears only when no
        // messages came back.
        if (panel.detailEntries.isEmpty()) {
            panel.emptyView.setText(LocaleStrings.translate("history.noMessages"));
            panel.emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(String error) {
        panel.loadingView.setVisibility(View.GONE);
        panel.emptyView.setText(error);
        panel.emptyView.setVisibility(View.VISIBLE);
    }
}
