/*
 * Overlay buttons that leave for another app, by byte: 0 (card) and 1 (at-pickup sheet) open the
 * dialer with the passenger's phone; 2 starts navigation to the destination point.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;

public final class CallClickListener implements View.OnClickListener {
    public final RideOverlay overlay;
    /** The phone number (0, 1) or the destination JSONObject (2, may be null). */
    public final Object target;
    public final byte kind;

    public CallClickListener(RideOverlay overlay, Object target, byte kind) {
        this.overlay = overlay;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
            case 1:
                // Same number clean-up as the notification's Llamar action; ACTION_DIAL only dials.
                DispatchUtils.startActivityFrom(overlay.service, new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + ((String) target).replaceAll("[^+0-9]", ""))));
                break;
            case 2:
                if (target instanceof JSONObject && ((JSONObject) target).has("lat")) {
                    new AutoNavigateRunnable(overlay.service, (JSONObject) target, (byte) 1).run();
                }
                break;
            default:
                break;
        }
    }
}
