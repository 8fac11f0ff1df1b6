/*
 * RideOverlay's once-a-second refresh (byte 0) while a layout is shown: the waiting time since the
 * arrival at the pickup in timerView ("m:ss"), and the undo button removed once its window has
 * passed.
 */
package unnamed;

import android.view.View;

import com.jalvoro.app.Seguimiento;

import java.util.Locale;

public final class TickRunnable implements Runnable {
    public final RideOverlay overlay;
    public final byte kind;

    public TickRunnable(RideOverlay overlay, byte kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                if (overlay.overlayView == null) {
                    return;
                }
                Seguimiento service = overlay.service;
                long now = System.currentTimeMillis();
                if (overlay.timerView != null && service.enPuntoT > 0) {
                    long secs = Math.max(0, (now - service.enPuntoT) / 1000);
                    overlay.timerView.setText(String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60));
                }
                if (overlay.undoView != null && service.deshacerHasta <= now) {
                    overlay.undoView.setVisibility(View.GONE);
                }
                overlay.handler.postDelayed(this, 1000);
                break;
            }
            default:
                break;
        }
    }
}
