/* The handlers registered with one back dispatcher, and the stack that orders them. */
package unnamed;

import java.util.LinkedHashSet;

public final class DispatcherState {
    public final LinkedHashSet<BackEventHandler> registeredHandlers = new LinkedHashSet<>();
    public final HandlerRegistry registry = new HandlerRegistry();

    public void unregister(BackEventHandler handler) {
        registeredHandlers.remove(handler);
        registry.handlerStack.remove(handler);
        handler.dispatcher = null;
        registry.refresh();
    }
}
