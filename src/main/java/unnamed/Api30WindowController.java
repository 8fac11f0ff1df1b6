/*
 * Bar icon styling from API 30 through the window's insets controller appearance flags. Before
 * API 35 the decor view's legacy light-bar flags are kept in step as well, because there a later
 * system UI visibility update can overwrite the appearance.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public class Api30WindowController extends LegacyWindowController {

    public Api30WindowController(Window window) {
        super(window);
    }

    @Override
    public void setLightStatusBars(boolean light) {
        if (syncsLegacyFlags()) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
        }
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        if (syncsLegacyFlags()) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
        }
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    public boolean syncsLegacyFlags() {
        return true;
    }

    public final void setAppearance(int appearance, boolean on) {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            controller.setSystemBarsAppearance(on ? appearance : 0, appearance);
        }
    }
}
