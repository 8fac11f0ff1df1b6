/*
 * Foreground start for API 29+, where the service must name its foreground type (location, as
 * in the manifest). Uses Seguimiento's notification id 7001.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {
    private static final int NOTIFICACION = 7001;

    private ForegroundCompat() {
    }

    public static void start(Service service, Notification notification) {
        service.startForeground(NOTIFICACION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
