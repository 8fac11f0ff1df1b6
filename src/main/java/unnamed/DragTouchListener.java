/*
 * Touch handling of the bubble-only overlay: a drag moves the window up and down (the position is
 * kept in savedY for the next layouts), a tap opens the card.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class DragTouchListener implements View.OnTouchListener {
    public final RideOverlay overlay;
    /**
     * Raw screen Y of the finger at ACTION_DOWN; each move measures its distance from here.
     */
    private float downY;
    /**
     * Window y at the press, so the new y is start plus finger travel and never drifts from summed
     * steps.
     */
    private int startY;
    /**
     * Set once the finger passes the touch slop and kept until the next press, so a dragged
     * gesture never ends as a tap.
     */
    private boolean moved;

    public DragTouchListener(RideOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                // With no layout params yet the drag starts from 0.
                startY = overlay.overlayParams != null ? overlay.overlayParams.y : 0;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = event.getRawY() - downY;
                // Moves within the slop leave moved false, so a slightly shaky press still counts
                // as a tap.
                if (!moved && Math.abs(dy) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    moved = true;
                }
                if (moved && overlay.overlayView != null && overlay.overlayParams != null) {
                    // Clamped at 0 so the window cannot go above the top: startY 100 and dy -150
                    // give max(0, -50) = 0.
                    overlay.overlayParams.y = Math.max(0, startY + Math.round(dy));
                    overlay.savedY = overlay.overlayParams.y;
                    try {
                        overlay.windowManager.updateViewLayout(overlay.overlayView, overlay.overlayParams);
                    } catch (RuntimeException detached) {
                        // the window is already gone
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                // Only a press that never passed the slop opens the card; ACTION_CANCEL falls to
                // default and opens nothing.
                if (!moved) {
                    view.performClick();
                    overlay.setExpanded(true);
                }
                return true;
            default:
                // Every action returns true, so the view keeps getting the whole gesture.
                return true;
        }
    }
}
