/*
 * Main-thread hide tasks chosen by the byte. 0: Avisos got a "quitar" for an alarm; the alert
 * screen is closed if it is showing that alarm (target is the alarm tag). 1: RideOverlay's timer
 * after the card has been shown for a while; the card folds back into the bubble.
 */
package unnamed;

import com.jalvoro.app.AlertaActivity;

public final class HideRunnable implements Runnable {
    public final Object target;
    public final byte kind;

    public HideRunnable(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                Object shown = AlertaActivity.currentActivity.get();
                if (shown instanceof AlertaActivity && target.equals(((AlertaActivity) shown).alarmId)) {
                    ((AlertaActivity) shown).finish();
                }
                break;
            }
            case 1:
                ((RideOverlay) target).setExpanded(false);
                break;
            default:
                break;
        }
    }
}
