/*
 * Holds an activity's lifecycle state, which BaseActivity moves on from its lifecycle callbacks,
 * and tells each added observer about every change.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public final class LifecycleTracker {
    /** Receives each new state of the tracked activity. */
    public interface Observer {
        void onStateChanged(LifecycleState state);
    }

    public volatile LifecycleState state = LifecycleState.INITIALIZED;
    public final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();

    public void addObserver(Observer observer) {
        observers.add(observer);
        observer.onStateChanged(state);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    public void moveTo(LifecycleState newState) {
        state = newState;
        for (Observer observer : observers) {
            observer.onStateChanged(newState);
        }
    }
}
