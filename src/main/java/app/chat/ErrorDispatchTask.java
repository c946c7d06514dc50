/*
 * Handles a failed request on the handler thread. Kind 0, posted after a failed status request,
 * clears the closed flag and redraws before reporting. Other kinds, posted after a failed
 * conversation query, may first seed the empty conversation with a localized greeting.
 */
package app.chat;

import app.i18n.LocaleStrings;
import app.net.ConnectResult;

public final class ErrorDispatchTask implements Runnable {
  public final int kind;
  public final ConnectResult error;
  public final ChatSession chat;

  public ErrorDispatchTask(ChatSession chat, ConnectResult error, int kind) {
    this.kind = kind;
    this.chat = chat;
    this.error = error;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    switch (kind) {
      case 0:
        session.closed = false;
        session.redraw();
        session.onSessionResult(error);
        break;
      default:
        // Show the greeting once when an empty conversation could not be loaded.
        if (session.greetingMessageId == null && session.chatState == ChatSession.XACT_PRE_CHAT &&
                session.messages.isEmpty()) {
          String greeting = LocaleStrings.translate("chat.greeting");
          session.draft = greeting;
          ChatMessage message = session.addVisitorMessage(greeting);
          session.greetingMessageId = message.messageId;
        }

        // Both branches end by passing the error to onSessionResult.
        session.onSessionResult(error);
    }
  }
}
