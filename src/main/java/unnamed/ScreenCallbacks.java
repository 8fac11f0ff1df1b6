/*
 * Small callbacks the activities hand on. Byte 21 takes the answer to the notification permission
 * request, which needs nothing more: notifications simply show or not. Bytes 22 (MainActivity) and
 * 25 (PermisosActivity) pad the root view by the system bars and display cutout, so the content
 * is laid out inside them.
 */
package unnamed;

import android.view.View;

public final class ScreenCallbacks implements ResultCallback, InsetsHandler {
    public final byte action;

    public ScreenCallbacks(byte action) {
        this.action = action;
    }

    @Override
    public final void onResult(Object result) {
        // byte 21: nothing to do with the answer
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        InsetsValue bars = insets.mImpl.getInsets(InsetsTypeMapper.STATUS_BARS | InsetsTypeMapper.NAVIGATION_BARS
                | InsetsTypeMapper.CAPTION_BAR | InsetsTypeMapper.DISPLAY_CUTOUT);
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }
}
