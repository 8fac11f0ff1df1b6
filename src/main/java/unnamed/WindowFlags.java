/* API 27+ replacements for the show-when-locked and turn-screen-on window flags. */
package unnamed;

import android.app.Activity;

public final class WindowFlags {
    private WindowFlags() {
    }

    public static void setShowWhenLocked(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void setTurnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
