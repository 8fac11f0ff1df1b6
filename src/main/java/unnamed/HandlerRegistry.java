/* The stack of back handlers, newest first, and whether any of them is enabled. */
package unnamed;

import java.util.ArrayDeque;

public final class HandlerRegistry {
    public final ArrayDeque<BackEventHandler> handlerStack = new ArrayDeque<>();
    public boolean hasEnabledHandlers;

    public void refresh() {
        boolean any = false;
        for (BackEventHandler handler : handlerStack) {
            any |= handler.enabled;
        }
        hasEnabledHandlers = any;
    }
}
