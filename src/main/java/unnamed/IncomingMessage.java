package unnamed;

import android.os.Bundle;

import java.util.Map;

/**
 * A push message as the push service hands it to onMessageReceived: the raw extras of the
 * delivering intent, the sender's data fields (filled in from the extras when first needed) and
 * the optional notification block carried under the "gcm.notification." keys.
 */
public class IncomingMessage {
    public final Bundle bundle;
    public Map<String, String> data;

    public IncomingMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The notification block, or null when the message carries only data. */
    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    /** Title and body of a message's notification block. */
    public static class Notification {
        public final String title;
        public final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }
}
