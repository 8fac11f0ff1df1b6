/*
 * Compat inset type bits and their translation to android.view.WindowInsets.Type masks. Window
 * decor has no platform type and is dropped; system overlays exist on the platform from API 34.
 */
package unnamed;

import android.os.Build;
import android.view.WindowInsets;

public final class InsetsTypeMapper {
    public static final int STATUS_BARS = 1;
    public static final int NAVIGATION_BARS = 1 << 1;
    public static final int CAPTION_BAR = 1 << 2;
    public static final int IME = 1 << 3;
    public static final int SYSTEM_GESTURES = 1 << 4;
    public static final int MANDATORY_SYSTEM_GESTURES = 1 << 5;
    public static final int TAPPABLE_ELEMENT = 1 << 6;
    public static final int DISPLAY_CUTOUT = 1 << 7;
    public static final int WINDOW_DECOR = 1 << 8;
    public static final int SYSTEM_OVERLAYS = 1 << 9;
    /**
     * Upper bound of the loop in toPlatformType; bits above 512 are never looked at.
     */
    public static final int LAST = SYSTEM_OVERLAYS;
    /** Status, navigation and caption bars plus system overlays (519). */
    public static final int SYSTEM_BARS = STATUS_BARS | NAVIGATION_BARS | CAPTION_BAR | SYSTEM_OVERLAYS;

    private InsetsTypeMapper() {
    }

    /**
     * WindowInsets.Type exists from API 30, so this must only run there.
     */
    public static int toPlatformType(int typeMask) {
        int result = 0;
        // Visits each single bit 1, 2, 4 … 512 and ORs in the platform mask of each one set: mask
        // 3 gives statusBars() | navigationBars(), while mask 256 alone gives 0.
        for (int type = STATUS_BARS; type <= LAST; type <<= 1) {
            if ((typeMask & type) == 0) {
                continue;
            }
            switch (type) {
                case STATUS_BARS:
                    result |= WindowInsets.Type.statusBars();
                    break;
                case NAVIGATION_BARS:
                    result |= WindowInsets.Type.navigationBars();
                    break;
                case CAPTION_BAR:
                    result |= WindowInsets.Type.captionBar();
                    break;
                case IME:
                    result |= WindowInsets.Type.ime();
                    break;
                case SYSTEM_GESTURES:
                    result |= WindowInsets.Type.systemGestures();
                    break;
                case MANDATORY_SYSTEM_GESTURES:
                    result |= WindowInsets.Type.mandatorySystemGestures();
                    break;
                case TAPPABLE_ELEMENT:
                    result |= WindowInsets.Type.tappableElement();
                    break;
                case DISPLAY_CUTOUT:
                    result |= WindowInsets.Type.displayCutout();
                    break;
                case SYSTEM_OVERLAYS:
                    // Below API 34 this bit adds nothing, so SYSTEM_BARS then maps to status,
                    // navigation and caption bars only.
                    if (Build.VERSION.SDK_INT >= 34) {
                        result |= WindowInsets.Type.systemOverlays();
                    }
                    break;
                default:
                    break;
            }
        }
        // 0 when the mask holds none of the mapped bits.
        return result;
    }
}
