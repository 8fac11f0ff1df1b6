/*
 * Ties a back handler to the activity's lifecycle: it takes back presses while the activity is
 * started, and is unregistered for good once the activity is destroyed.
 */
package unnamed;

public final class BackLifecycleObserver implements LifecycleTracker.Observer {
    public final BackEventHandler handler;
    public final BackDispatcher dispatcher;
    public final LifecycleTracker lifecycle;

    public BackLifecycleObserver(BackEventHandler handler, BackDispatcher dispatcher,
            LifecycleTracker lifecycle) {
        this.handler = handler;
        this.dispatcher = dispatcher;
        this.lifecycle = lifecycle;
    }

    @Override
    public void onStateChanged(LifecycleState state) {
        if (state == LifecycleState.DESTROYED) {
            handler.owner.close();
        } else {
            handler.setEnabled(state.compareTo(LifecycleState.STARTED) >= 0);
        }
    }
}
