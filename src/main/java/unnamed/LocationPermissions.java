/*
 * Permission and system-setting checks shared by the walkthrough (PermisosActivity), the portal
 * screen and its page bridge, and the tracking service. Every check asks the system afresh, so the
 * answers follow changes the driver makes in the settings while the app runs.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/** Estado de los permisos y ajustes que necesita el conductor. */
public final class LocationPermissions {
    private LocationPermissions() {
    }

    /** PackageManager.PERMISSION_GRANTED o PERMISSION_DENIED para este proceso. */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Ubicación mientras se usa la app: precisa o aproximada. */
    public static boolean hasLocation(Context context) {
        return checkPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /** El permiso de ubicación en segundo plano existe desde Android 10 (API 29). */
    public static boolean supportsBackgroundLocation(Context context) {
        return Build.VERSION.SDK_INT >= 29;
    }

    /** Antes de Android 10 la ubicación concedida vale también en segundo plano. */
    public static boolean hasBackgroundLocation(Context context) {
        if (!supportsBackgroundLocation(context)) {
            return hasLocation(context);
        }
        return checkPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /** Avisos a pantalla completa: desde Android 14 (API 34) el usuario puede quitarlos. */
    public static boolean canUseFullScreenIntent(Context context) {
        if (Build.VERSION.SDK_INT < 34) {
            return true;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.canUseFullScreenIntent();
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    private static boolean areNotificationsEnabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    /**
     * One boolean per walkthrough step, under the same keys the "que" extra of PermisosActivity
     * takes, so the page can ask for exactly the steps still missing.
     */
    public static JSONObject permissionState(Context context) {
        JSONObject state = new JSONObject();
        try {
            state.put("ubicacion", hasLocation(context));
            state.put("segundo_plano", hasBackgroundLocation(context));
            state.put("burbuja", Settings.canDrawOverlays(context));
            state.put("avisos", areNotificationsEnabled(context));
            state.put("pantalla_completa", canUseFullScreenIntent(context));
            state.put("bateria", isIgnoringBatteryOptimizations(context));
        } catch (JSONException e) {
            // put only throws for non-finite numbers and null keys; neither occurs here.
        }
        return state;
    }
}
