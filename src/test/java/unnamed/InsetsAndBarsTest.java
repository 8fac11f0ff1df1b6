package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InsetsAndBarsTest {

    /** Mask 519 (system bars) must map to status and navigation bars but not to the keyboard. */
    @Test
    public void handlerSeesSystemBarInsetsAndConsumesThem() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View view = new View(activity);
        InsetsValue[] seen = new InsetsValue[1];
        WindowInsetsListenerUtil.setupCompatInsets(view, (v, insets) -> {
            seen[0] = insets.mImpl.getInsets(519);
            return WindowInsetsCompat.CONSUMED;
        });
        WindowInsets platform = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 50, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 30))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), true)
                .build();
        WindowInsets out = view.dispatchApplyWindowInsets(platform);
        assertEquals(50, seen[0].top);
        assertEquals(30, seen[0].bottom);
        assertTrue(out.isConsumed());
    }

    /** Night mode gives the dark palette, whose bars ask for light (not dark) icons. */
    @Test
    @Config(qualifiers = "night")
    public void nightModeGivesDarkThemeAndClearsLightBars() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Theme theme = new Theme(ThemeProvider.current(activity));
        assertTrue(theme.dark);
        Api35WindowController controller = new Api35WindowController(activity.getWindow());
        controller.setLightStatusBars(true);
        controller.setLightStatusBars(!theme.dark);
        controller.setLightNavigationBars(true);
        WindowInsetsController platform = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                platform.getSystemBarsAppearance()
                        & (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS));
    }
}
