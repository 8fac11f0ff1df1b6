/*
 * Foreground start for API 29+, where the service must name its foreground type (location, as
 * in the manifest). Uses Seguimiento's notification id.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.jalvoro.app.Seguimiento;

public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    public static void start(Service service, Notification notification) {
        service.startForeground(Seguimiento.NOTIFICACION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
