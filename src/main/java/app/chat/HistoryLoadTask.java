/*
 * Calls frames.fetchHistory and hands the outcome to session.handler: a HistoryMergeTask with the
 * fetched messages, or an ErrorTask on ConnectResult. The only constructor sets replace to true,
 * so the merge rebuilds the list and keeps only the earlier system messages. fromServer is passed
 * on as the merge's hasMore flag.
 */
package app.chat;

import android.os.Handler;

import app.handlers.ErrorTask;
import app.net.ConnectResult;

public final class HistoryLoadTask implements Runnable {
  public final ChatSession chat;
  public final String conversationId;
  public final String cursor;
  public final boolean fromServer;
  public final boolean replace;

  public HistoryLoadTask(ChatSession chat, String conversationId, String cursor, boolean fromServer) {
    this.chat = chat;
    this.conversationId = conversationId;
    this.cursor = cursor;
    this.replace = true;
    this.fromServer = fromServer;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    Handler handler = session.handler;

    try {
      // The cursor travels with the page so the merge can mark it read.
      handler.post(new HistoryMergeTask(session, replace, session.frames.fetchHistory(conversationId, cursor), fromServer, cursor));
    } catch (ConnectResult e) {
      handler.post(new ErrorTask(7, session, e));
    }
  }
}
