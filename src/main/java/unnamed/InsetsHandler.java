/* Applies window insets to a view and returns what is left of them. */
package unnamed;

import android.view.View;

public interface InsetsHandler {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
