/*
 * Click handler for the two actions at the foot of every PermisosActivity screen. Byte 0 is the
 * primary button: it asks the system for the step on screen, either with a permission request
 * (permissionLauncher) or by opening the matching settings page (settingsLauncher); the answer
 * comes back through ActivityCallback. Byte 1 is the «Ahora no» link.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.jalvoro.app.PermisosActivity;

public final class ClickListener implements View.OnClickListener {
    public final PermisosActivity activity;
    public final byte action;

    public ClickListener(PermisosActivity activity, byte action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        PermisosActivity a = activity;
        // A second tap can arrive after the first has ended the walkthrough.
        if (a.isFinishing()) return;
        String permiso = a.pending.get(a.index);
        switch (action) {
            case 0:
                ask(a, permiso);
                break;
            default:
                // Location is the one step the walkthrough cannot pass over (advance shows it
                // again), so «Ahora no» there closes the walkthrough without it. Any other step is
                // skipped and the walkthrough goes on.
                if ("ubicacion".equals(permiso) && !LocationPermissions.hasLocation(a)) {
                    a.setResult(Activity.RESULT_CANCELED);
                    a.finish();
                } else {
                    a.advance();
                }
                break;
        }
    }

    private static void ask(PermisosActivity a, String permiso) {
        Uri pkg = Uri.parse("package:" + a.getPackageName());
        switch (permiso) {
            case "ubicacion":
                // Once Android no longer shows its dialog, only the app's settings page can grant it.
                if (a.isLocationDeniedForever()) {
                    a.settingsLauncher.launch(a.createSettingsIntent());
                } else {
                    a.permissionLauncher.launch(new String[] {
                            "android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"});
                }
                break;
            case "segundo_plano":
                // From Android 11, «Permitir todo el tiempo» is only offered in the app's settings.
                if (Build.VERSION.SDK_INT >= 30) {
                    a.settingsLauncher.launch(a.createSettingsIntent());
                } else {
                    a.permissionLauncher.launch(new String[] {
                            "android.permission.ACCESS_BACKGROUND_LOCATION"});
                }
                break;
            case "burbuja":
                a.settingsLauncher.launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg));
                break;
            case "pantalla_completa":
                a.settingsLauncher.launch(Build.VERSION.SDK_INT >= 34
                        ? new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg)
                        : a.createSettingsIntent());
                break;
            case "bateria":
                // From Android 12 the app's own page has the Battery entry; before, the list of
                // optimised apps.
                a.settingsLauncher.launch(Build.VERSION.SDK_INT >= 31
                        ? a.createSettingsIntent()
                        : new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                break;
            default: // avisos
                // The runtime permission exists from Android 13 while it was never granted;
                // otherwise notifications are switched on in the app's notification settings.
                if (Build.VERSION.SDK_INT >= 33 && LocationPermissions.checkPermission(
                        a, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    a.permissionLauncher.launch(new String[] {"android.permission.POST_NOTIFICATIONS"});
                } else {
                    a.settingsLauncher.launch(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
                }
                break;
        }
    }
}
