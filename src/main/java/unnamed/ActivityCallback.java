/*
 * Receives what the system answers to a PermisosActivity request. Byte 0 takes the result of a
 * permission request (a map of permission to granted), byte 1 the return from a settings page (an
 * ActivityResult). Either way the state is read again from the system and the walkthrough goes
 * on with advance, which shows the location screen again while location is still missing.
 */
package unnamed;

import android.content.Context;

import com.jalvoro.app.PermisosActivity;

import java.util.Map;

public final class ActivityCallback implements ResultCallback {
    public final PermisosActivity activity;
    public final byte action;

    public ActivityCallback(PermisosActivity activity, byte action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onResult(Object result) {
        switch (action) {
            case 0:
                // Records that location has been asked for, so that from now on a missing
                // rationale means Android will no longer show its dialog.
                if (result instanceof Map
                        && ((Map<?, ?>) result).containsKey("android.permission.ACCESS_FINE_LOCATION")) {
                    activity.getSharedPreferences("seguimiento", Context.MODE_PRIVATE).edit()
                            .putBoolean("ubicacion_preguntada", true).apply();
                }
                activity.advance();
                break;
            default:
                // Settings pages report no useful result code; the step's state is checked anew.
                activity.advance();
                break;
        }
    }
}
