/*
 * Posted on Seguimiento's main handler. Byte 0: MainActivity came to the front or left it
 * (MainActivity.resumed has just changed), so the service refreshes its foreground state: the
 * ongoing notifications and the floating ride overlay, which is shown only while MainActivity is
 * not resumed.
 */
package unnamed;

import com.jalvoro.app.Seguimiento;

public final class TrackingTask implements Runnable {
    public final Seguimiento service;
    public final byte kind;

    public TrackingTask(Seguimiento service, byte kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Does nothing when no trip is active.
                service.refreshForeground();
                break;
            default:
                break;
        }
    }
}
