/*
 * One registration of a BackHandler with a dispatcher. While enabled it takes back presses and
 * passes them to its link; setEnabled keeps the dispatcher's registry up to date.
 */
package unnamed;

public final class BackEventHandler {
    public final BackHandler owner;
    public final BackCallbackLink link;
    public boolean enabled;
    public DispatcherState dispatcher;

    public BackEventHandler(BackHandler owner, BackCallbackLink link) {
        this.owner = owner;
        this.link = link;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (dispatcher != null) {
            dispatcher.registry.refresh();
        }
    }

    public boolean handleBack() {
        return link.handleBack();
    }
}
