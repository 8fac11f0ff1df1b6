/*
 * Platform insets listener that hands the insets to an InsetsHandler as WindowInsetsCompat and
 * returns the platform insets of the handler's result. Below API 30 it first forwards the raw
 * insets to the listener kept in the view's animation-callback tag.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListenerWrapper implements View.OnApplyWindowInsetsListener {
    public final View view;
    public final InsetsHandler handler;

    public InsetsListenerWrapper(View view, InsetsHandler handler) {
        this.view = view;
        this.handler = handler;
    }

    @Override
    @SuppressWarnings("deprecation")
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT < 30) {
            WindowInsetsListenerUtil.applyInsetsFromTag(insets, v);
        }
        WindowInsetsCompat result = handler.onApplyWindowInsets(v, WindowInsetsCompat.toWindowInsetsCompat(insets, v));
        WindowInsets platform = result.mImpl.platformInsets;
        // Before API 30 there is no platform CONSUMED object; consuming the given insets stands in.
        return platform != null ? platform : insets.consumeSystemWindowInsets();
    }
}
