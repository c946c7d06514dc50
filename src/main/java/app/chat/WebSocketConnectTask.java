/*
 * Posted to session.handler by BuildChatUrlTask, and decides whether a newly opened socket is
 * still wanted. The socket is accepted only if the session is not stopped, accountKey still equals
 * the token it was built with, and requestId still matches session.generation. An accepted socket
 * becomes current, and the session joins, restarts its heartbeat, and reloads the status.
 * Any other socket is shut down.
 */
package app.chat;

import android.os.Handler;

import java.util.concurrent.RejectedExecutionException;

import app.net.SocketClient;
import app.tasks.CloseTask;

public final class WebSocketConnectTask implements Runnable {
  public final ChatSession chat;
  public final String token;
  public final int requestId;
  public final SocketClient socket;

  public WebSocketConnectTask(ChatSession chat, String token, int requestId, SocketClient socket) {
    this.chat = chat;
    this.token = token;
    this.requestId = requestId;
    this.socket = socket;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    boolean stopped = session.stopped;
    if (!stopped) {
      String accountKey = session.accountKey;
      if (this.token.equals(accountKey)) {
        int generation = session.generation;
        if (requestId == generation) {
          session.socket = socket;
          session.connectionState = ChatSession.CONN_READY;
          // A successful connect resets the reconnect counter.
          session.reconnectAttempts = 0;
          Handler handler = session.handler;
          Runnable heartbeat = session.heartbeatTask;
          // Removing the heartbeat first keeps only one pending; it first fires 25 seconds later.
          handler.removeCallbacks(heartbeat);
          handler.postDelayed(heartbeat, 25000L);
          session.sendJoin();
          // Status is fetched only when accountKey is non-empty.
          if (!session.accountKey.isEmpty()) {
            FetchStatusTask fetchStatus = new FetchStatusTask(session);
            session.executor.execute(fetchStatus);
          }

          session.fetchStatus();
          session.redraw();
          return;
        }
      }
    }

    // The connection is stale: close it and stop its executor.
    socket.active = false;

    try {
      // The close is queued on the socket's own executor; if that executor already refuses work,
      // the socket is closed on this thread instead.
      socket.executor.execute(new CloseTask(4, socket));
    } catch (RejectedExecutionException e) {
      socket.close();
    }

    // The shutdown comes after the close is queued, so the executor takes no further work.
    socket.executor.shutdown();
  }
}
