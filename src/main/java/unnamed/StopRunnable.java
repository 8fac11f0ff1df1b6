/*
 * Posted by Seguimiento.stopTracking onto the upload thread: sends what is still queued for the
 * ended trip (its last marks included), then, back on the main thread and only if no trip was
 * started meanwhile, leaves the foreground, removes the ongoing notification and stops the
 * service.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.Service;

import com.jalvoro.app.Seguimiento;

public final class StopRunnable implements Runnable {
    public final Seguimiento service;
    public final int id;

    public StopRunnable(Seguimiento service, int id) {
        this.service = service;
        this.id = id;
    }

    @Override
    public void run() {
        if (id > 0) {
            try {
                Seguimiento.syncQueue(id, service, service.datos.optString("csrf", null));
            } catch (RuntimeException failed) {
                // what is left stays queued
            }
        }
        service.manejador.post(() -> {
            if (service.active) {
                return;
            }
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.getSystemService(NotificationManager.class).cancel(Seguimiento.NOTIFICACION);
            service.stopSelf();
        });
    }
}
