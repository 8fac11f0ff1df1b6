/*
 * Two jobs chosen by the byte. 3: built by Seguimiento.sendPending and run on the upload thread;
 * it drains the trip's queue with syncQueue, clears enviando whatever the outcome, and hands the
 * answer back to the service on the main thread, where the trip is updated from it. 0: the open
 * button of AlertaActivity; it removes the notice's notification, opens MainActivity at the
 * notice's url and closes the alert screen.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Intent;

import com.jalvoro.app.AlertaActivity;
import com.jalvoro.app.Avisos;
import com.jalvoro.app.MainActivity;
import com.jalvoro.app.Seguimiento;

import org.json.JSONObject;

public final class SyncRunnable implements Runnable {
    public final Object owner;
    /** Trip id (3) or notice notification id (0). */
    public final int id;
    /** csrf token (3) or the notice's url (0); either may be null. */
    public final String text;
    public final byte kind;

    public SyncRunnable(Object owner, int id, String text, byte kind) {
        this.owner = owner;
        this.id = id;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                AlertaActivity activity = (AlertaActivity) owner;
                NotificationManager nm = activity.getSystemService(NotificationManager.class);
                if (activity.alarmId != null) {
                    nm.cancel(activity.alarmId, Avisos.ALARM_NOTIF_ID);
                } else if (id != 0) {
                    nm.cancel(null, id);
                }
                Intent open = new Intent(activity, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("url", text);
                DispatchUtils.startActivityFrom(activity, open);
                activity.finish();
                break;
            }
            case 3: {
                final Seguimiento service = (Seguimiento) owner;
                JSONObject answer = null;
                try {
                    answer = Seguimiento.syncQueue(id, service, text);
                } catch (RuntimeException failed) {
                    // treated like a network failure: the queue stays for the next attempt
                } finally {
                    // The upload is over, so the next sendPending may post another one.
                    service.enviando = false;
                }
                final JSONObject reply = answer;
                service.manejador.post(() -> applyAnswer(service, id, reply));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Main thread. null means the portal could not be reached (or gave no usable answer), which
     * starts the connection-lost time. seguir false ends tracking. Otherwise the trip fields the
     * answer carries (fase, enPunto, enPuntoOrigen, enPuntoM, terminado, deshacerHasta,
     * noPresentaDesde) replace the local ones, unless marks are still queued; a phase or arrival
     * set by the portal alerts the driver.
     */
    static void applyAnswer(Seguimiento service, int id, JSONObject answer) {
        // An answer for a trip that is no longer the running one changes nothing.
        if (!service.active || service.trackingId != id) {
            return;
        }
        if (answer == null) {
            if (service.conexionPerdidaDesde == 0) {
                service.conexionPerdidaDesde = System.currentTimeMillis();
                service.refreshForeground();
                service.broadcastStatus("conexion");
            }
            return;
        }
        boolean changed = service.conexionPerdidaDesde > 0;
        service.conexionPerdidaDesde = 0;
        if (!answer.optBoolean("seguir", true)) {
            service.stopTracking();
            return;
        }
        // While marks are still queued, the portal's view of the trip lags behind the local one.
        if (!QueueDatabase.getInstance(service).events(id).isEmpty()) {
            if (changed) {
                service.refreshForeground();
                service.broadcastStatus("conexion");
            }
            return;
        }
        boolean alert = false;
        String fase = answer.optString("fase", "");
        if (("en_camino".equals(fase) || "recogido".equals(fase) || "terminado".equals(fase))
                && !fase.equals(service.fase)) {
            service.fase = fase;
            changed = alert = true;
        }
        if (answer.has("enPunto")) {
            long enPunto = answer.optLong("enPunto", 0);
            if (enPunto != service.enPuntoT) {
                alert |= service.enPuntoT == 0 && enPunto > 0;
                service.enPuntoT = enPunto;
                changed = true;
            }
        }
        if (answer.has("enPuntoOrigen")) {
            changed |= !answer.optString("enPuntoOrigen").equals(service.enPuntoOrigen);
            service.enPuntoOrigen = answer.optString("enPuntoOrigen");
        }
        if (answer.has("enPuntoM")) {
            changed |= answer.optInt("enPuntoM", -1) != service.enPuntoMetros;
            service.enPuntoMetros = answer.optInt("enPuntoM", -1);
        }
        if (answer.has("terminado")) {
            JSONObject resumen = answer.optJSONObject("terminado");
            changed |= !String.valueOf(resumen).equals(String.valueOf(service.terminado));
            service.terminado = resumen;
        }
        if (answer.has("deshacerHasta")) {
            changed |= answer.optLong("deshacerHasta", 0) != service.deshacerHasta;
            service.deshacerHasta = answer.optLong("deshacerHasta", 0);
        }
        if (answer.has("noPresentaDesde")) {
            String desde = answer.isNull("noPresentaDesde") ? "" : answer.optString("noPresentaDesde");
            changed |= !desde.equals(service.noPresentaDesde);
            service.noPresentaDesde = desde;
        }
        if (changed) {
            service.saveState();
            service.refreshForeground();
            service.broadcastStatus("estado");
        }
        if (alert) {
            service.vibrate();
        }
    }
}
