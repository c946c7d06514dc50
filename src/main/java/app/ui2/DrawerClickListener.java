/*
 * Chat screen taps by kind: 0 opens the drawer dialog (account, profile, history, sign out and the
 * language note), 1 sends the input text (or retries the connection while a human chat is cut
 * off), 2 signs out from the drawer.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import app.chat.ChatSession;
import app.i18n.LocaleStrings;
import app.tasks.ActionTask;

public final class DrawerClickListener implements View.OnClickListener {
    public final ChatView view;
    public final int kind;

    public DrawerClickListener(ChatView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        ChatSession session = view.session;
        switch (kind) {
            case 0: {
                Dialog dialog = new Dialog(view.activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                ViewOwnerHolder holder = new ViewOwnerHolder(view);
                LinearLayout root = new LinearLayout(view.activity);
                root.setOrientation(LinearLayout.VERTICAL);
                root.addView(ViewFactory.createTextView(view.activity,
                        LocaleStrings.translate("drawer.account") + " " + session.visitorName, 13, 0xFF8A8F99));
                root.addView(ViewFactory.createButton(view.activity, LocaleStrings.translate("drawer.profile"), new RatingOpenListener(holder, dialog)));
                root.addView(ViewFactory.createButton(view.activity, LocaleStrings.translate("drawer.history"), new HistoryOpenListener(holder, dialog)));
                root.addView(ViewFactory.createButton(view.activity, LocaleStrings.translate("drawer.logout"), new DrawerClickListener(view, 2)));
                root.addView(ViewFactory.createTextView(view.activity, LocaleStrings.translate("drawer.language"), 12, 0xFF8A8F99));
                root.setPadding(ViewFactory.dpToPx(view.activity, 16), ViewFactory.dpToPx(view.activity, 16),
                        ViewFactory.dpToPx(view.activity, 16), ViewFactory.dpToPx(view.activity, 16));
                dialog.setContentView(root);
                view.optionsDialog = dialog;
                dialog.show();
                break;
            }
            case 1: {
                if (!session.isInputEnabled()) {
                    if (session.chatState == 2 && session.connectionState != 2 && !session.offline) {
                        session.reconnect();
                    }
                    return;
                }
                String text = view.inputField.getText().toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                view.inputField.setText("");
                session.sendMessage(text);
                break;
            }
            default:
                if (view.optionsDialog != null) view.optionsDialog.dismiss();
                // A sign-out drops the socket and the account's conversation but does not stop the
                // session: a new sign-in connects again.
                session.closeSocket();
                session.connectionState = 3;
                session.reset();
                session.notifyView(false);
                new ActionTask(4, session).run();
        }
    }
}
