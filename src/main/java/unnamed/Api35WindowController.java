/*
 * Bar icon styling from API 35: only the insets controller appearance is set; the legacy system
 * UI flags are left alone.
 */
package unnamed;

import android.view.Window;

public class Api35WindowController extends Api30WindowController {

    public Api35WindowController(Window window) {
        super(window);
    }

    @Override
    public boolean syncsLegacyFlags() {
        return false;
    }
}
