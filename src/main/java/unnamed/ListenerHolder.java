/*
 * Base for classes holding listeners in a copy-on-write list, so iteration is unaffected by
 * concurrent changes, plus a multiple-listener flag and a pending events list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ListenerHolder {
    public final CopyOnWriteArrayList listeners;
    public final boolean supportsMultipleListeners;
    public final ArrayList pendingEvents = new ArrayList();

    public ListenerHolder(boolean supportsMultipleListeners) {
        this.supportsMultipleListeners = supportsMultipleListeners;
        this.listeners = new CopyOnWriteArrayList();
    }
}
