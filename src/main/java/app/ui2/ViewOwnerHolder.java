/* Holds the ChatView that the drawer's open listeners put their dialogs on. */
package app.ui2;

public final class ViewOwnerHolder implements ViewFactory.DialogHost {
    public final ChatView owner;

    public ViewOwnerHolder(ChatView owner) {
        this.owner = owner;
    }
}
