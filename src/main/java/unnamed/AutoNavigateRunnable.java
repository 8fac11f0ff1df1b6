/*
 * Opens turn-by-turn navigation to a point ({lat, lon}) with the app chosen in the "navegacion"
 * preference (Waze or Google Maps), falling back to any app that handles geo: when that app is
 * missing. Byte 1: Seguimiento posts it after the pickup mark; the overlay's navigate button runs
 * it directly.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public final class AutoNavigateRunnable implements Runnable {
    public final Context context;
    public final JSONObject point;
    public final byte kind;

    public AutoNavigateRunnable(Context context, JSONObject point, byte kind) {
        this.context = context;
        this.point = point;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                String ll = point.optDouble("lat") + "," + point.optDouble("lon");
                Intent app = "waze".equals(DispatchUtils.navigationApp(context))
                        ? new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?ll=" + ll + "&navigate=yes")).setPackage("com.waze")
                        : new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + ll)).setPackage("com.google.android.apps.maps");
                if (!DispatchUtils.startActivityFrom(context, app)) {
                    DispatchUtils.startActivityFrom(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + ll + "?q=" + ll)));
                }
                break;
            }
            default:
                break;
        }
    }
}
