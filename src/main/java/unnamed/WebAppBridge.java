/*
 * Exposes methods to the page in MainActivity's WebView and turns them into app actions:
 * permission state and requests, the stored navigation app choice, opening navigation, and
 * starting, marking, stopping and querying the Seguimiento service. Every @JavascriptInterface
 * method except version first calls isOriginAllowed against the activity's current URL, and
 * returns an empty or negative answer when that check fails. Work that touches the UI is posted
 * with runOnUiThread, because interface methods are invoked on a WebView background thread rather
 * than the main thread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.jalvoro.app.MainActivity;
import com.jalvoro.app.Seguimiento;

import org.json.JSONObject;

/** Puente JS de la WebView; cada llamada solo actúa si la página cargada es de confianza. */
public final class WebAppBridge {
    public final MainActivity activity;

    public WebAppBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Re-parses activity.currentUrl on every call, so the answer follows whatever page is loaded
     * at that moment.
     */
    public final boolean isOriginAllowed() {
        return HttpClient.isAllowedUrl(Uri.parse(activity.currentUrl));
    }

    @JavascriptInterface
    public String version() {
        return "1";
    }

    @JavascriptInterface
    public String estadoPermisos() {
        if (!isOriginAllowed()) {
            return "{}";
        }
        return LocationPermissions.permissionState(this.activity).toString();
    }

    @JavascriptInterface
    public void pedirPermisos(String permissions) {
        if (!isOriginAllowed()) {
            return;
        }
        // The request is handed to the UI thread, so this method returns before any permission
        // dialog appears.
        this.activity.runOnUiThread(new OpenPermissionsTask(this, permissions, (byte) 9));
    }

    @JavascriptInterface
    public String preferenciaNavegacion(String app) {
        if (!isOriginAllowed()) {
            return "";
        }
        // Only these two values are stored; any other argument, null included, leaves the
        // preference unchanged and the call only reads it back.
        if ("google".equals(app) || "waze".equals(app)) {
            this.activity.getSharedPreferences("seguimiento", Context.MODE_PRIVATE).edit().putString("navegacion", app).apply();
        }
        return DispatchUtils.navigationApp(this.activity);
    }

    @JavascriptInterface
    public void navegar(double latitude, double longitude, String destination) {
        if (!isOriginAllowed()) {
            return;
        }
        this.activity.runOnUiThread(new NavigateTask(this, latitude, longitude, destination));
    }

    @JavascriptInterface
    public boolean marcar(String type) {
        // Returns false without sending anything when no Seguimiento instance exists; past this
        // check it reports true even when startService throws.
        if (!isOriginAllowed() || Seguimiento.instancia == null) {
            return false;
        }
        Context context = this.activity;
        Intent intent = new Intent(context, Seguimiento.class).setAction("marcar").putExtra("tipo", type).putExtra("navegar", false);
        try {
            context.startService(intent);
        } catch (RuntimeException ex) {
            // a rejected start is ignored
        }
        return true;
    }

    @JavascriptInterface
    public void terminarServicio(int id) {
        if (!isOriginAllowed()) {
            return;
        }
        Seguimiento.requestStop(this.activity, id);
    }

    @JavascriptInterface
    public String empezarServicio(String json) {
        Context context = this.activity;
        try {
            if (!isOriginAllowed()) {
                return "{\"ok\":false}";
            }
            // Malformed JSON throws here and ends in the catch, giving {"ok":false}; optInt yields
            // 0 for a missing or non-numeric id, so an input of {} gets the id error.
            JSONObject data = new JSONObject(json);
            if (data.optInt("id") <= 0) {
                return "{\"ok\":false,\"error\":\"id\"}";
            }
            if (!LocationPermissions.hasLocation(context)) {
                return "{\"ok\":false,\"falta\":\"ubicacion\"}";
            }
            String datos = data.toString();
            // The re-serialized object goes to the service as the datos extra, and the reply's
            // burbuja field reports whether overlay drawing is currently allowed.
            context.startForegroundService(new Intent(context, Seguimiento.class).setAction("empezar").putExtra("datos", datos));
            return new JSONObject().put("ok", true).put("burbuja", Settings.canDrawOverlays(context)).toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public void sonarOferta() {
        if (!isOriginAllowed()) {
            return;
        }
        this.activity.runOnUiThread(new OfferSoundTask(this, (byte) 3));
    }

    @JavascriptInterface
    public String estadoServicio() {
        return !isOriginAllowed() ? "{}" : Seguimiento.buildStatus(this.activity).toString();
    }
}
