/*
 * Answers type-mask inset queries from a platform WindowInsets by mapping the mask to platform
 * types and wrapping the platform result. clearView does nothing. CONSUMED_INSETS wraps the
 * platform's consumed insets with no view attached.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public class Api30WindowInsets extends WindowInsetsCompatBase {

    public static final WindowInsetsCompat CONSUMED_INSETS =
            WindowInsetsCompat.toWindowInsetsCompat(WindowInsets.CONSUMED, null);

    public Api30WindowInsets(WindowInsetsCompat host, WindowInsets insets) {
        super(host, insets);
    }


    @Override
    public InsetsValue getInsetsIgnoringVisibility(int typeMask) {
        // Unlike getInsets, this reports insets for the mapped types even when those bars are
        // hidden.
        return InsetsValue.of(
                platformInsets.getInsetsIgnoringVisibility(InsetsTypeMapper.toPlatformType(typeMask)));
    }

    @Override
    public InsetsValue getInsets(int typeMask) {
        return InsetsValue.of(
                platformInsets.getInsets(InsetsTypeMapper.toPlatformType(typeMask)));
    }

    @Override
    public void clearView(View view) {
        // No-op
    }
}
