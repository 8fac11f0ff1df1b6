/*
 * Activity starts from any context (a service or the overlay adds NEW_TASK) and the stored
 * navigation app choice.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public final class DispatchUtils {
    private DispatchUtils() {
    }

    /** Starts the activity; false when no app handles the intent or the start is refused. */
    public static boolean startActivityFrom(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException refused) {
            return false;
        }
    }

    /** "google" or "waze", as stored by the page; Google Maps until the driver picks. */
    public static String navigationApp(Context context) {
        return context.getSharedPreferences("seguimiento", Context.MODE_PRIVATE).getString("navegacion", "google");
    }
}
