/*
 * Bar icon styling below API 30: toggles the light status and navigation bar flags in the decor
 * view's system UI visibility, leaving every other flag as it was. Base of the API 30 and 35
 * controllers, so callers can pick one by API level and make a single call.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public class LegacyWindowController {
    public final Window window;

    public LegacyWindowController(Window window) {
        this.window = window;
    }

    /** True asks for dark status bar icons, suited to a light background. */
    public void setLightStatusBars(boolean light) {
        setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    /** True asks for dark navigation bar icons, suited to a light background. */
    public void setLightNavigationBars(boolean light) {
        setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }

    public final void setSystemUiFlag(int flag, boolean on) {
        View decorView = window.getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(on ? visibility | flag : visibility & ~flag);
    }
}
