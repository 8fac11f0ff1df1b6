/*
 * Runs on the UI thread for a WebAppBridge call with one string argument. Byte 9 (pedirPermisos):
 * opens the PermisosActivity walkthrough for the requested step ("ubicacion", "segundo_plano",
 * "burbuja", "avisos", "pantalla_completa" or "bateria"); an empty or missing value asks for
 * everything except the battery exemption. PermisosActivity finishes at once when nothing is
 * missing.
 */
package unnamed;

import android.content.Intent;

import com.jalvoro.app.PermisosActivity;

public final class OpenPermissionsTask implements Runnable {
    public final WebAppBridge bridge;
    public final String text;
    public final byte kind;

    public OpenPermissionsTask(WebAppBridge bridge, String text, byte kind) {
        this.bridge = bridge;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 9:
                DispatchUtils.startActivityFrom(bridge.activity,
                        new Intent(bridge.activity, PermisosActivity.class).putExtra("que", text));
                break;
            default:
                break;
        }
    }
}
