/*
 * Seguimiento's locationTick (byte 2): every 10 s on the main thread while tracking is active it
 * marks the GPS as lost after a minute without an accepted position (queuing a senal_perdida
 * event), starts a sync when none was posted in the last 30 s, and refreshes the notifications
 * and the overlay so the estimates follow the clock.
 */
package unnamed;

import com.jalvoro.app.Seguimiento;

public final class RefreshRunnable implements Runnable {
    private static final long TICK_MS = 10000;
    private static final long GPS_LOST_MS = 60000;
    private static final long SYNC_MS = 30000;
    public final Seguimiento service;
    public final byte kind;

    public RefreshRunnable(Seguimiento service, byte kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                if (!service.active) {
                    return;
                }
                long now = System.currentTimeMillis();
                long lastFix = service.ultimoFixMs > 0 ? service.ultimoFixMs : service.startTime;
                if (service.gpsPerdidoDesde == 0 && now - lastFix > GPS_LOST_MS) {
                    service.gpsPerdidoDesde = lastFix;
                    service.logEvent("senal_perdida", "gps", now);
                    service.broadcastStatus("gps");
                }
                if (now - service.ultimoEnvioMs >= SYNC_MS) {
                    service.sendPending();
                }
                service.refreshForeground();
                service.manejador.removeCallbacks(this);
                service.manejador.postDelayed(this, TICK_MS);
                break;
            }
            default:
                break;
        }
    }
}
