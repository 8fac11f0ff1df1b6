/*
 * The per-SDK behind a WindowInsetsCompat: answers inset queries by compat type mask from the
 * platform insets it wraps.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsCompatBase {
    public final WindowInsetsCompat host;
    public final WindowInsets platformInsets;

    public WindowInsetsCompatBase(WindowInsetsCompat host, WindowInsets platformInsets) {
        this.host = host;
        this.platformInsets = platformInsets;
    }

    /** Insets of the given compat types that are currently visible. */
    public abstract InsetsValue getInsets(int typeMask);

    /** Insets of the given compat types whether or not those bars are shown. */
    public abstract InsetsValue getInsetsIgnoringVisibility(int typeMask);

    /** Hook run when the insets are wrapped for a view. */
    public abstract void clearView(View view);
}
