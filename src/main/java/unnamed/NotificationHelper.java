/*
 * Wraps the system notification manager, fetched once at construction; notify posts under a tag
 * and id pair, so a later post with the same pair replaces the earlier one.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Posts and withdraws notifications through the platform notification manager. */
public class NotificationHelper {
    public final NotificationManager manager;

    public NotificationHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}
