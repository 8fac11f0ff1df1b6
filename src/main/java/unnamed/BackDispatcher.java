/*
 * An activity's back dispatcher: a back press goes to the first enabled handler of its registry's
 * stack, newest first. dispatch answers false when none takes it, so the activity's default
 * (leaving the screen) runs.
 */
package unnamed;

public final class BackDispatcher {
    public final DispatcherState state = new DispatcherState();

    public BackDispatcher host() {
        return this;
    }

    public boolean dispatch() {
        for (BackEventHandler handler : state.registry.handlerStack) {
            if (handler.enabled && handler.handleBack()) {
                return true;
            }
        }
        return false;
    }
}
