/*
 * MainActivity's back handling: its registrations with the dispatcher, and what to undo (the
 * lifecycle observer) when it is closed.
 */
package unnamed;

import com.jalvoro.app.MainActivity;

import java.util.ArrayList;

public final class BackHandler {
    public final MainActivity activity;
    public final ArrayList<BackEventHandler> handlers = new ArrayList<>();
    public final ArrayList<AutoCloseable> closeables = new ArrayList<>();

    public BackHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void close() {
        for (BackEventHandler handler : handlers) {
            if (handler.dispatcher != null) {
                handler.dispatcher.unregister(handler);
            }
        }
        for (AutoCloseable closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing left to undo
            }
        }
        closeables.clear();
    }
}
