/*
 * Runs on the handler after a background step. Kind 0 ends the conversation with a localized
 * notice and redraws, while other kinds reload the status through fetchStatus. ChatRequestTask
 * posts kind 0 after the end request succeeds.
 */
package app.chat;

import app.i18n.LocaleStrings;

public final class SessionEndTask implements Runnable {
  public final int kind;
  public final ChatSession chat;

  public SessionEndTask(ChatSession chat, int kind) {
    this.kind = kind;
    this.chat = chat;
  }

  @Override
  public final void run() {
    ChatSession session = this.chat;
    String notice;
    switch (kind) {
      case 0:
        notice = LocaleStrings.translate("system.sessionEnded");
        session.endConversation(notice);
        session.redraw();
        break;
      default:
        session.fetchStatus();
    }
  }
}
