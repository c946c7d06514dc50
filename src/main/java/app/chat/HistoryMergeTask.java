/*
 * Merges a page of fetched ChatMessages into session.messages on the handler thread, then sorts
 * the list, notifies the view, marks the cursor read and redraws. In replace mode the list
 * is rebuilt from the incoming page plus the earlier system messages. Otherwise incoming messages
 * whose messageId is already present are skipped.
 */
package app.chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.util.OrderComparator;

public final class HistoryMergeTask implements Runnable {
  public final String cursor;
  public final List incoming;
  public final boolean hasMore;
  public final boolean clearSystem;
  public final ChatSession chat;

  public HistoryMergeTask(ChatSession chat, boolean clearSystem, ArrayList incoming, boolean hasMore, String cursor) {
    this.chat = chat;
    this.clearSystem = clearSystem;
    this.incoming = incoming;
    this.hasMore = hasMore;
    this.cursor = cursor;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    ArrayList systemMessages = new ArrayList();
    ArrayList messages = session.messages;
    if (clearSystem) {
      // Keep only system messages when the list is replaced.
      Iterator iterator = messages.iterator();

      while (true) {
        if (!iterator.hasNext()) {
          // The clear runs only after the full pass; clearing inside the loop would break the
          // iterator.
          messages.clear();
          break;
        }

        ChatMessage message = (ChatMessage) iterator.next();
        if ("system".equals(message.senderRole)) {
          systemMessages.add(message);
        }
      }
    }

    // After a replace the list is empty, so every incoming message is added. Example: with list [A
    // system, B] and incoming [B, C], a replace gives B, C, A before sorting, while no replace
    // adds only C.
    HashSet knownIds = new HashSet();
    Iterator knownIterator = messages.iterator();

    while (knownIterator.hasNext()) {
      knownIds.add(((ChatMessage) knownIterator.next()).messageId);
    }

    Iterator incomingIterator = incoming.iterator();

    while (incomingIterator.hasNext()) {
      ChatMessage message = (ChatMessage) incomingIterator.next();
      if (!knownIds.contains(message.messageId)) {
        messages.add(message);
      }
    }

    // System messages are added after the incoming ones, and the sort then puts them back in
    // order.
    messages.addAll(systemMessages);
    messages.sort(new OrderComparator(1));
    // A replace always passes true to notifyView, whatever hasMore is.
    session.notifyView(this.hasMore || clearSystem);
    session.markRead(this.cursor);
    session.redraw();
  }
}
