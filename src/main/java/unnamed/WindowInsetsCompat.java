/*
 * Window insets queried by compat type mask. From API 30 the queries go through the platform's
 * typed insets (Api30WindowInsets); on older versions they are worked out from the system
 * window, stable and cutout insets. CONSUMED stands for insets fully used up by a handler.
 */
package unnamed;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsCompat {
    public static final WindowInsetsCompat CONSUMED = Build.VERSION.SDK_INT >= 30
            ? toWindowInsetsCompat(WindowInsets.CONSUMED, null)
            : new WindowInsetsCompat(null);

    public final WindowInsetsCompatBase mImpl;

    private WindowInsetsCompat(WindowInsets insets) {
        mImpl = Build.VERSION.SDK_INT >= 30 ? new Api30WindowInsets(this, insets) : new LegacyInsets(this, insets);
    }

    /**
     * Wraps platform insets. A non-null view is the one the insets are dispatched to.
     */
    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets, View view) {
        WindowInsetsCompat compat = new WindowInsetsCompat(insets);
        if (view != null) {
            compat.mImpl.clearView(view);
        }
        return compat;
    }

    /** Before API 30: bars from the system window (or stable) insets, the cutout from its safe area. */
    static final class LegacyInsets extends WindowInsetsCompatBase {
        LegacyInsets(WindowInsetsCompat host, WindowInsets insets) {
            super(host, insets);
        }

        @Override
        public InsetsValue getInsets(int typeMask) {
            return query(typeMask, false);
        }

        @Override
        public InsetsValue getInsetsIgnoringVisibility(int typeMask) {
            return query(typeMask, true);
        }

        @Override
        public void clearView(View view) {
            // These insets are read straight from the platform object and keep nothing per view.
        }

        @SuppressWarnings("deprecation")
        private InsetsValue query(int typeMask, boolean ignoringVisibility) {
            if (platformInsets == null) {
                return InsetsValue.NONE;
            }
            InsetsValue result = InsetsValue.NONE;
            if ((typeMask & (InsetsTypeMapper.SYSTEM_BARS | InsetsTypeMapper.TAPPABLE_ELEMENT)) != 0) {
                result = InsetsValue.max(result, ignoringVisibility
                        ? new InsetsValue(platformInsets.getStableInsetLeft(), platformInsets.getStableInsetTop(),
                                platformInsets.getStableInsetRight(), platformInsets.getStableInsetBottom())
                        : new InsetsValue(platformInsets.getSystemWindowInsetLeft(),
                                platformInsets.getSystemWindowInsetTop(),
                                platformInsets.getSystemWindowInsetRight(),
                                platformInsets.getSystemWindowInsetBottom()));
            }
            // The keyboard shows up as a system window bottom inset deeper than the stable one.
            if ((typeMask & InsetsTypeMapper.IME) != 0 && !ignoringVisibility) {
                int ime = platformInsets.getSystemWindowInsetBottom() - platformInsets.getStableInsetBottom();
                result = InsetsValue.max(result, new InsetsValue(0, 0, 0, Math.max(ime, 0)));
            }
            if ((typeMask & InsetsTypeMapper.DISPLAY_CUTOUT) != 0 && Build.VERSION.SDK_INT >= 28) {
                DisplayCutout cutout = platformInsets.getDisplayCutout();
                if (cutout != null) {
                    result = InsetsValue.max(result, new InsetsValue(cutout.getSafeInsetLeft(),
                            cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()));
                }
            }
            return result;
        }
    }
}
