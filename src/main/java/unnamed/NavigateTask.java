/*
 * Runs on the UI thread for WebAppBridge.navegar: opens turn-by-turn navigation in the driver's
 * chosen app. With coordinates it reuses AutoNavigateRunnable (Waze or Google Maps, falling back
 * to any geo: handler). Without usable coordinates (0,0 or not a number, as the bridge gets for a
 * missing value) it navigates to the destination text as an address, the same way.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class NavigateTask implements Runnable {
    public final WebAppBridge bridge;
    public final double latitude;
    public final double longitude;
    public final String destination;

    public NavigateTask(WebAppBridge bridge, double latitude, double longitude, String destination) {
        this.bridge = bridge;
        this.latitude = latitude;
        this.longitude = longitude;
        this.destination = destination;
    }

    @Override
    public void run() {
        boolean hasPoint = !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && (latitude != 0 || longitude != 0);
        if (hasPoint) {
            try {
                JSONObject point = new JSONObject().put("lat", latitude).put("lon", longitude);
                new AutoNavigateRunnable(bridge.activity, point, (byte) 1).run();
            } catch (JSONException notFinite) {
                // put rejects infinite values; there is nowhere to go
            }
            return;
        }
        if (destination == null || destination.trim().isEmpty()) {
            return;
        }
        String q = Uri.encode(destination.trim());
        Intent app = "waze".equals(DispatchUtils.navigationApp(bridge.activity))
                ? new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?q=" + q + "&navigate=yes")).setPackage("com.waze")
                : new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + q)).setPackage("com.google.android.apps.maps");
        if (!DispatchUtils.startActivityFrom(bridge.activity, app)) {
            DispatchUtils.startActivityFrom(bridge.activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + q)));
        }
    }
}
