package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

/** A posted alarm: its message data and the content intent of its notification. */
public class AlarmEntry {
    public final Bundle bundle;
    public final PendingIntent intent;

    public AlarmEntry(Bundle bundle, PendingIntent intent) {
        this.bundle = bundle;
        this.intent = intent;
    }
}
