/*
 * The overlay's buttons, by byte: 0 passenger picked up, 1 no-show (opens the app, where it is
 * reported), 2 and 5 and 9 hide (fold into the bubble), 3 open the app, 4 finish the ride, 6 the
 * bubble under the card shows or hides the card, 7 see the next ride in the app, 8 undo the
 * finish.
 */
package unnamed;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final RideOverlay overlay;
    public final byte kind;

    public ActionClickListener(RideOverlay overlay, byte kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                overlay.service.applyMark("recogido", false);
                break;
            case 1:
            case 3:
            case 7:
                overlay.openApp();
                break;
            case 2:
            case 5:
            case 9:
                overlay.setExpanded(false);
                break;
            case 4:
                overlay.service.applyMark("terminado", false);
                break;
            case 6:
                overlay.setExpanded(!overlay.expanded);
                break;
            case 8:
                overlay.service.applyMark("deshacer", false);
                break;
            default:
                break;
        }
    }
}
