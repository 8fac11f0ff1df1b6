/*
 * Runs the driving-mode foreground service. A start intent loads the trip data, keeps or resets
 * the per-trip state, brings the service to the foreground and listens to GPS and network
 * positions. Each accepted position and each milestone mark is appended to the local queue under
 * the trip id. sendPending posts a sync task to a dedicated background thread, and syncQueue
 * drains the queue to the server in batches. saveState mirrors the state to the "seguimiento"
 * preferences so that the reanudar, marcar and parar actions can call restoreState and
 * startTracking after the process is killed. The static instancia lets buildStatus and requestStop
 * reach the running service.
 */
package com.jalvoro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import com.txofi.conductor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.LocationPermissions;
import unnamed.BigTextStyle;
import unnamed.RefreshRunnable;
import unnamed.NotificationBuilder;
import unnamed.AutoNavigateRunnable;
import unnamed.SyncRunnable;
import unnamed.StopRunnable;
import unnamed.RideOverlay;
import unnamed.QueueEntry;
import unnamed.QueueDatabase;
import unnamed.ForegroundCompat;
import unnamed.NotificationHelper;
import unnamed.HttpResponse;
import unnamed.HttpClient;

/**
 * Servicio de primer plano del "modo conducción": mientras está activo registra la
 * posición en la cola local y la envía a p=posicion, y permite al conductor marcar
 * "recogido" y "terminado" desde una notificación persistente.
 */
public class Seguimiento extends Service implements LocationListener {

    // ── Acciones que llegan en el Intent de arranque ─────────────────────────
    private static final String ACCION_EMPEZAR   = "empezar";
    private static final String ACCION_REANUDAR  = "reanudar";  // también sin Intent o sin acción
    private static final String ACCION_PARAR     = "parar";     // `id` evita parar un viaje nuevo con un aviso viejo
    private static final String ACCION_MARCAR    = "marcar";    // botón de la notificación
    private static final String ACCION_ENVIAR    = "enviar";    // sincronizar ya

    // ── Estado ───────────────────────────────────────────────────────────────
    /** Servicio en marcha, o null. */
    public static volatile Seguimiento instancia;
    /**
     * Main-looper handler. Location callbacks, the delayed locationTick and the auto-navigation
     * task all run on this thread, so the fields they touch are changed on the main thread.
     */
    public final Handler manejador = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and null before that, which is why requestLocation and the removeUpdates
     * calls check it first.
     */
    public LocationManager locationManager;
    /**
     * Started in onCreate and ended with quitSafely in onDestroy; manejadorSubida posts the sync
     * and stop tasks onto it, and sendPending returns early while it is null.
     */
    public HandlerThread hiloSubida;
    public Handler manejadorSubida;
    /** Para no lanzar dos envíos a la vez. */
    public volatile boolean enviando;
    /**
     * Set to the clock time each time sendPending actually posts a sync task.
     */
    public long ultimoEnvioMs;
    /**
     * Trip id and the key for queue entries. onStartCommand accepts only positive ids, and
     * restoreState fails when the saved id is not positive.
     */
    public int trackingId;
    /**
     * True between a successful startTracking and stopTracking; it gates position handling and
     * notification updates and chooses START_STICKY in onStartCommand.
     */
    public boolean active;
    /**
     * Set when tracking switches from inactive to active and when a new trip starts from a clean
     * state; the GPS-lost tick counts from it until the trip's first position.
     */
    public long startTime;
    /**
     * Created in onCreate, shown or hidden in refreshForeground, and hidden on stop and on
     * destroy.
     */
    public RideOverlay globo;
    /** Datos del viaje en marcha: id, recogida, destino, pasajero, telefono, siguiente, quien, csrf. */
    public JSONObject datos = new JSONObject();
    /**
     * The code compares this with "en_camino", "recogido" and "terminado"; resetState returns it
     * to "en_camino".
     */
    public String fase = "en_camino";
    /**
     * Clock time of the arrival mark at the pickup point, 0 until then; llega_punto sets it at
     * most once per trip.
     */
    public long enPuntoT;
    /**
     * Defaults: -1 and an empty origin; applyMark sets the origin to "conductor".
     */
    public int enPuntoMetros = -1;
    public String enPuntoOrigen = "";
    /** Resumen del fin del servicio, para la notificación. */
    public JSONObject terminado;
    /**
     * Clock time until which the Deshacer button is offered; 0 means no undo window.
     */
    public long deshacerHasta;
    /**
     * Kept only through saveState and restoreState and cleared by resetState.
     */
    public String noPresentaDesde = "";
    /**
     * Time of the last accepted position, taken from the device reading or the clock. It drives
     * the 3.5 s throttle, the 15 s GPS preference, the 2 min position check on events and the 5
     * min staleness limit on the arrival estimate.
     */
    public long ultimoFixMs;
    /**
     * Both hold the moment the signal or the connection was lost, or 0 when it is fine;
     * onLocationChanged clears the GPS one and queues a senal_vuelve event.
     */
    public long gpsPerdidoDesde;
    public long conexionPerdidaDesde;
    /** Distancia recorrida con el pasajero a bordo (km). */
    public double kmViaje;
    /**
     * Previous accepted reading; onLocationChanged measures trip distance from it before replacing
     * it.
     */
    public Location ultimaUbicacion;
    private static final double TRAMO_AJUSTE_DISTANCIA = 1.3; // carretera ≈ 1,3 × distancia en línea recta
    /**
     * 7001 is the persistent foreground notification built by buildNotification; 7002 is the
     * per-trip notification from updateNotification, which stopTracking cancels.
     */
    public static final int NOTIFICACION = 7001;
    private static final int NOTIFICACION_EVENTO = 7002;

    /** Tarea del hilo principal que se lanza 2 s después de empezar el seguimiento. */
    public final RefreshRunnable locationTick = new RefreshRunnable(this, (byte) 2);

    /** Pide al servicio que pare el viaje `id`. */
    public static void requestStop(final Context context, final int id) {
        /* Sin servicio corriendo ni estado activo guardado no hay nada que parar. */
        if (instancia == null && !context.getSharedPreferences("seguimiento", Context.MODE_PRIVATE).getBoolean("activo", false)) {
            return;
        }
        // The id lets onStartCommand ignore a stop meant for another trip; an id of 0 stops
        // whatever trip is running.
        final Intent i = new Intent(context, Seguimiento.class)
                .setAction(ACCION_PARAR)
                .putExtra("id", id);
        // startService can be refused by the system, for example under background start limits.
        // The catch then clears the saved flag so a later reanudar finds nothing to restore.
        try {
            context.startService(i);
        } catch (final RuntimeException noPuedeArrancarElServicio) {
            // Sin servicio no hay nada que parar: se deja marcado como inactivo.
            context.getSharedPreferences("seguimiento", Context.MODE_PRIVATE).edit()
                .putBoolean("activo", false).apply();
        }
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        return null; // no hay enlace, solo arranque
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set first, so buildStatus and requestStop see the live service as soon as it exists;
        // onDestroy clears it.
        instancia = this;
        /* Canal silencioso para el estado y canal de avisos con vibración. */
        final NotificationManager nm = getSystemService(NotificationManager.class);
        final NotificationChannel canal = new NotificationChannel("seguimiento", getString(R.string.canal_seguimiento), NotificationManager.IMPORTANCE_LOW); // silenciosa: solo informa del estado
        canal.setDescription(getString(R.string.canal_seguimiento_desc));
        canal.setShowBadge(false);
        canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // High-importance channel used when updateNotification is called with avisar true, which
        // is what vibrate does.
        final NotificationChannel avisos = new NotificationChannel("seguimiento_avisos", getString(R.string.canal_seguimiento_avisos), NotificationManager.IMPORTANCE_HIGH);
        avisos.setDescription(getString(R.string.canal_seguimiento_avisos_desc));
        avisos.enableVibration(true);
        // Waits 0 ms, then vibrates 300, pauses 120, vibrates 300, pauses 120, vibrates 500;
        // vibrate() plays the same pattern.
        avisos.setVibrationPattern(new long[] {0, 300, 120, 300, 120, 500});
        avisos.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Re-creating a channel that already exists does not reset the user's settings for it, so
        // doing this on every onCreate is harmless.
        nm.createNotificationChannel(canal);
        nm.createNotificationChannel(avisos);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        /* El envío ocurre en este hilo, nunca en el principal. */
        hiloSubida = new HandlerThread("seguimiento-envio");
        // The thread has to be started before getLooper; on an unstarted thread getLooper returns
        // null and the Handler could not be built.
        hiloSubida.start();
        manejadorSubida = new Handler(hiloSubida.getLooper());
        /* Globo flotante sobre otras apps. */
        globo = new RideOverlay(this);
    }

    @Override
    public final int onStartCommand(final Intent intent, final int banderas, final int arranque) {
        // The system passes a null intent when it recreates a sticky service; that case, and an
        // intent without an action, are both handled as reanudar.
        final String accion = intent != null && intent.getAction() != null ? intent.getAction() : ACCION_REANUDAR;
        switch (accion) {
            case ACCION_EMPEZAR:
                try {
                    // Malformed or missing datos throws into the catch below.
                    final JSONObject nuevo = new JSONObject(intent.getStringExtra("datos"));
                    final int nuevoId = nuevo.optInt("id");
                    // A missing or non-positive id leaves every field untouched.
                    if (nuevoId > 0) {
                        /* Mismo viaje en marcha: se conserva el estado. Viaje distinto →
                           estado nuevo. Sin servicio activo se intenta recuperar el
                           estado guardado. */
                        if (active) {
                            // Example: trip 12 is active and the intent carries 12, so fase,
                            // kmViaje and the arrival mark are kept; with 13 they are cleared.
                            if (nuevoId != trackingId) {
                                resetState();
                            }
                        } else if (!restoreState() || nuevoId != trackingId) {
                            resetState();
                        }
                        trackingId = nuevoId;
                        datos = nuevo;
                        // Combined effect of the two checks below: unless fase is "terminado", a
                        // requested "en_camino" or "recogido" replaces it. Any other value changes
                        // nothing. Example: recogido with a request for en_camino becomes
                        // en_camino; terminado with a request for recogido stays terminado.
                        final String fasePedida = nuevo.optString("fase");
                        /* La fase pedida nunca deshace "terminado". */
                        if ("recogido".equals(fasePedida) && "en_camino".equals(fase)) {
                            fase = "recogido";
                        }
                        if ("en_camino".equals(fasePedida) || "recogido".equals(fasePedida)) {
                            if (!"terminado".equals(fase)) fase = fasePedida;
                        }
                        // The result is not checked here; the sticky/not-sticky choice at the end
                        // follows whatever active is after this call.
                        startTracking();
                    }
                } catch (Exception e) {
                    /* JSON ilegible: con el servicio activo no se toca nada. */
                    if (!active) {
                        stopSelf();
                    }
                }
                break;
            case ACCION_ENVIAR:
                // Only an active service sends; otherwise the intent does nothing.
                if (active) {
                    sendPending();
                }
                break;
            case ACCION_MARCAR:
                /* Sin servicio activo se recupera el estado y se vuelve al primer plano antes de marcar. */
                if (!active && (!restoreState() || !startTracking())) {
                    stopSelf();
                    break;
                }
                // The intent is non-null in this branch because its action was read from it; a
                // missing tipo extra gives null, which applyMark ignores.
                applyMark(intent.getStringExtra("tipo"), intent.getBooleanExtra("navegar", false));
                break;
            case ACCION_REANUDAR:
                /* Reinicio por el sistema o sin acción: se recupera el estado guardado;
                   si no lo hay o no se puede volver al primer plano, se para. */
                if (!active && !restoreState()) {
                    // restoreState failed: the flag is off, the saved id is not positive, or the
                    // data is unreadable. Clearing the flag keeps requestStop and buildStatus from
                    // reporting a trip that cannot be resumed.
                    getSharedPreferences("seguimiento", Context.MODE_PRIVATE).edit().putBoolean("activo", false).apply();
                    stopSelf();
                    break;
                }
                // State was restored; the service must return to the foreground or it stops.
                if (!active && !startTracking()) {
                    stopSelf();
                }
                break;
            case ACCION_PARAR: {
                // In a fresh process this loads the saved trip, so the id check below compares
                // against it and stopTracking has the right trip id.
                if (!active && !restoreState()) {
                    stopSelf();
                    break;
                }
                // Example: trip 12 running, a stop with id 11 is ignored, and a stop with id 12 or
                // id 0 ends it.
                final int idParar = intent.getIntExtra("id", 0);
                if (idParar != 0 && idParar != trackingId) {
                    break; // aviso de otro viaje
                }
                stopTracking();
                break;
            }
            default:
                break;
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // arrives here with a null intent.
        return active ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        instancia = null;
        try {
            // Exceptions are swallowed so the rest of the cleanup still runs.
            if (locationManager != null) locationManager.removeUpdates(this);
        } catch (SecurityException ignorada) {}
        // Removes locationTick and any pending auto-navigation task.
        manejador.removeCallbacksAndMessages(null);
        if (globo != null) globo.hide();
        if (hiloSubida != null) {
            // quitSafely still delivers the upload or stop tasks that are already due before the
            // thread ends.
            hiloSubida.quitSafely();
        }
        super.onDestroy();
    }

    /** Pasa a primer plano y arranca posición y envío; false si falta permiso o el SO no lo deja. */
    public final boolean startTracking() {
        // Without permission it reports falta_permiso and runs stopTracking, which also clears the
        // saved flag and posts the stop task.
        if (!LocationPermissions.hasLocation(this)) {
            broadcastStatus("falta_permiso");
            stopTracking();
            return false;
        }
        try {
            // From API 29 the foreground start goes through ForegroundCompat; earlier versions
            // call startForeground with id 7001.
            if (Build.VERSION.SDK_INT >= 29) {
                ForegroundCompat.start(this, buildNotification());
            } else {
                startForeground(NOTIFICACION, buildNotification());
            }
        } catch (RuntimeException noPermitido) { // p. ej. ForegroundServiceStartNotAllowedException
            // active is left as it was; the marcar and reanudar branches then call stopSelf on
            // false.
            return false;
        }
        // Location updates and the tick start only on the first activation. Later calls, such as a
        // new trip or a re-sent one, only save, refresh, sync and broadcast.
        if (!active) {
            active = true;
            startTime = System.currentTimeMillis();
            requestLocation();
            // Removing before posting guarantees at most one pending tick.
            manejador.removeCallbacks(locationTick);
            manejador.postDelayed(locationTick, 2000);
        }
        // Saved after active is set, so the stored flag is true; refreshForeground also needs
        // active to be true.
        saveState();
        refreshForeground();
        sendPending();
        broadcastStatus("servicio");
        return true;
    }

    /** Avisa a MainActivity del evento con el estado actual. */
    public final void broadcastStatus(final String evento) {
        // The event name and a status snapshot from buildStatus are handed to MainActivity.
        MainActivity.dispatchNativeEvent(evento, buildStatus(this));
    }

    /** Estado del seguimiento: el del servicio en marcha o, sin él, el guardado. */
    public static JSONObject buildStatus(final Context context) {
        final JSONObject s = new JSONObject();
        try {
            final Seguimiento svc = instancia;
            // Without a running service, only activo and id are reported, and every other key is
            // absent.
            if (svc == null) {
                final SharedPreferences prefs = context.getSharedPreferences("seguimiento", Context.MODE_PRIVATE);
                s.put("activo", prefs.getBoolean("activo", false));
                s.put("id", prefs.getInt("id", 0));
                return s;
            }
            s.put("activo", svc.active);
            s.put("id", svc.trackingId);
            s.put("fase", svc.fase);
            // Fields that are 0 or null are sent as JSON null rather than 0.
            s.put("enPunto", svc.enPuntoT > 0 ? svc.enPuntoT : JSONObject.NULL);
            s.put("terminado", svc.terminado != null ? svc.terminado : JSONObject.NULL);
            s.put("deshacerHasta", svc.deshacerHasta > 0 ? svc.deshacerHasta : JSONObject.NULL);
            s.put("sinConexionDesde", svc.conexionPerdidaDesde > 0 ? svc.conexionPerdidaDesde : JSONObject.NULL);
            s.put("sinGpsDesde", svc.gpsPerdidoDesde > 0 ? svc.gpsPerdidoDesde : JSONObject.NULL);
            // Rounds to one decimal: 12.345 becomes 123.45, then 123, then 12.3.
            s.put("kmViaje", Math.round(svc.kmViaje * 10.0) / 10.0);
            s.put("llegaMin", svc.estimateMinutes() >= 0 ? svc.estimateMinutes() : JSONObject.NULL);
            final QueueDatabase queue = QueueDatabase.getInstance(context);
            s.put("pendientes", queue.count(svc.trackingId));
            /* Eventos aún en la cola local, sin enviar. */
            final JSONArray pend = new JSONArray();
            final ArrayList<JSONObject> eventos = queue.events(svc.trackingId);
            for (final JSONObject e : eventos) {
                // Only the type and time of each queued event are exposed.
                pend.put(new JSONObject().put("tipo", e.optString("tipo")).put("t", e.optLong("t")));
            }
            s.put("eventosPendientes", pend);
            if (svc.ultimaUbicacion != null) {
                s.put("ultimaPosicion", new JSONObject()
                    .put("lat", svc.ultimaUbicacion.getLatitude())
                    .put("lon", svc.ultimaUbicacion.getLongitude())
                    .put("precision", Math.round(svc.ultimaUbicacion.getAccuracy()))
                    .put("t", svc.ultimoFixMs));
            }
        } catch (Exception ignorada) {}
        return s;
    }

    /** Hora "HH:mm" de un instante en milisegundos. */
    public static String formatTime(final long ms) {
        // A new formatter per call, in the default time zone; 1:05 pm gives "13:05".
        return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(ms));
    }

    /** Para el viaje en curso: deja de escuchar el GPS, quita el globo y la notificación de evento. */
    public final void stopTracking() {
        // Remembers whether a trip was running, so "fin" is broadcast only for a real stop.
        final boolean eraActivo = active;
        active = false;
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        } catch (SecurityException ignorada) {}
        manejador.removeCallbacks(locationTick);
        // With the flag cleared, a later reanudar or restart will not restore this trip.
        getSharedPreferences("seguimiento", Context.MODE_PRIVATE).edit().putBoolean("activo", false).apply();
        if (globo != null) globo.hide();
        new NotificationHelper(this).manager.cancel(null, NOTIFICACION_EVENTO);
        if (eraActivo) {
            broadcastStatus("fin");
        }
        /* La tarea de cierre del viaje va en el hilo de envío. */
        final int id = trackingId;
        manejadorSubida.post(new StopRunnable(this, id));
    }

    /** Vibra con el patrón de aviso y vuelve a mostrar la notificación del viaje como aviso. */
    public final void vibrate() {
        try {
            // A repeat index of -1 plays the waveform once.
            final VibrationEffect efecto = VibrationEffect.createWaveform(new long[] {0, 300, 120, 300, 120, 500}, -1);
            Vibrator v;
            // From API 31 the default vibrator comes from VibratorManager.
            if (Build.VERSION.SDK_INT >= 31) {
                v = getSystemService(VibratorManager.class).getDefaultVibrator();
            } else {
                v = getSystemService(Vibrator.class);
            }
            if (v != null && v.hasVibrator()) {
                v.vibrate(efecto);
            }
        } catch (RuntimeException ignorada) {}
        // Re-posts the trip notification through the alert channel without only-alert-once, so it
        // sounds or vibrates; it does nothing when inactive.
        updateNotification(true);
    }

    @Override
    public final void onProviderEnabled(final String provider) {
        /* Se encendió un proveedor con el servicio corriendo: se vuelven a pedir las posiciones. */
        try {
            if (locationManager != null) {
                // Clears the earlier registration before requesting again, so the provider that
                // was just enabled is included.
                locationManager.removeUpdates(this);
            }
        } catch (SecurityException ignorada) {}
        requestLocation();
    }

    /**
     * Pide posiciones al GPS (cada 4 s) y a la red (cada 10 s) si el móvil los tiene y hay permiso;
     * uno apagado avisa con onProviderEnabled al encenderse.
     */
    public final void requestLocation() {
        // Without permission or a LocationManager, no updates are requested and nothing is
        // reported.
        if (!LocationPermissions.hasLocation(this) || locationManager == null) {
            return;
        }
        try {
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // Minimum distance 0: updates are time-based even when the device is still, and
                // are delivered on the main looper.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0, this, Looper.getMainLooper());
            }
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException ignorada) {}
    }

    @Override
    public final void onLocationChanged(final Location location) {
        // Example: accuracy 250 m is dropped and 120 m is kept; readings without accuracy are
        // always dropped.
        if (!active || !location.hasAccuracy() || location.getAccuracy() > 200) {
            return; // ignora fixes de baja calidad (>200 m)
        }
        final long ahora = System.currentTimeMillis();
        /* Con un fix de GPS de hace menos de 15 s se descartan los de red. */
        if (!LocationManager.GPS_PROVIDER.equals(location.getProvider())
                && ultimaUbicacion != null && LocationManager.GPS_PROVIDER.equals(ultimaUbicacion.getProvider())
                && ahora - ultimoFixMs < 15000) {
            return;
        }
        // Two providers reporting together could otherwise queue near-duplicate points.
        if (ahora - ultimoFixMs < 3500) {
            return; // como mucho un fix cada 3,5 s
        }
        /* La hora del fix si no se aleja más de un minuto del reloj; si no, la del reloj. */
        final long tiempo = Math.abs(location.getTime() - ahora) < 60000 ? location.getTime() : ahora;
        /* Distancia del viaje (km con pasajero): solo tramos con ambos fixes de
         precisión ≤50 m y a menos de 55 m/s. */
        if ("recogido".equals(fase) && ultimaUbicacion != null
                && location.getAccuracy() <= 50 && ultimaUbicacion.getAccuracy() <= 50) {
            final double m = ultimaUbicacion.distanceTo(location);
            final double segs = Math.max(1.0, (tiempo - ultimoFixMs) / 1000.0);
            if (m / segs < 55) {
                kmViaje += m / 1000.0;
            }
        }
        // Updated only after the distance step, which needs the previous reading.
        ultimaUbicacion = location;
        ultimoFixMs = tiempo;
        try {
            final JSONObject punto = new JSONObject()
                .put("t", tiempo)
                .put("lat", location.getLatitude())
                .put("lon", location.getLongitude())
                .put("p", Math.round(location.getAccuracy()));
            if (location.hasSpeed()) {
                // Example: 13.47 m/s becomes 134.7, then 135, then 13.5.
                punto.put("v", Math.round(location.getSpeed() * 10) / 10.0); // m/s, 1 decimal
            }
            // Type "p" entries are sent as puntos by syncQueue.
            QueueDatabase.getInstance(this).insert(trackingId, "p", punto);
        } catch (Exception ignorada) {}
        // First good reading after a GPS loss: clears the loss time and queues the recovery event.
        if (gpsPerdidoDesde > 0) {
            gpsPerdidoDesde = 0;
            logEvent("senal_vuelve", "gps", ahora);
            broadcastStatus("gps");
        }
        if (globo != null) globo.refresh();
    }

    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras) {}

    @Override
    public final void onProviderDisabled(final String provider) {}

    /** Lanza el envío de la cola en el hilo de subida, si no hay ya uno en curso. */
    public final void sendPending() {
        // SyncRunnable clears enviando when its upload ends; until then every later call returns
        // here.
        if (enviando || manejadorSubida == null) {
            return;
        }
        enviando = true;
        ultimoEnvioMs = System.currentTimeMillis();
        final int id = trackingId;
        // csrf is null when datos has no such key.
        final String csrf = datos.optString("csrf", null);
        // id and csrf are read on the main thread before the task runs on the upload thread.
        manejadorSubida.post(new SyncRunnable(this, id, csrf, (byte) 3));
    }

    /**
     * Envía la cola del viaje a p=posicion en tandas de 300 (como mucho 10 tandas);
     * devuelve la respuesta del servidor o null si falla.
     */
    public static JSONObject syncQueue(final int id, final Context context, final String csrf) {
        final QueueDatabase queue = QueueDatabase.getInstance(context);
        JSONObject ultimo = null;
        // At most 10 rounds of up to 300 entries each, so up to 3000 entries per call.
        int guarda = 0;
        while (guarda++ < 10) {
            // Entries are only read here; they are deleted further down, and only after a 200
            // reply.
            final ArrayList<QueueEntry> lote = queue.peek(id, 300);
            final JSONArray puntos = new JSONArray();
            final JSONArray eventos = new JSONArray();
            for (final QueueEntry entry : lote) {
                ("p".equals(entry.type) ? puntos : eventos).put(entry.payload);
            }
            HttpResponse respuesta;
            try {
                /* Con la cola vacía solo se consulta el estado. */
                if (lote.isEmpty()) {
                    // With an empty queue, a GET fetches the trip's server status without sending
                    // anything.
                    respuesta = HttpClient.request(context, "GET", "p=posicion&id=" + id, null, csrf);
                } else {
                    final String cuerpo = new JSONObject().put("id", id).put("puntos", puntos).put("eventos", eventos).toString();
                    respuesta = HttpClient.request(context, "POST", "p=posicion", cuerpo, csrf);
                }
            } catch (Exception e) {
                // Network failure: the queue stays intact for the next attempt.
                return null;
            }
            /* Viaje inexistente (404) o cerrado (409): se vacía su cola. */
            if (respuesta.code == 404 || respuesta.code == 409) {
                // Locks the shared QueueDatabase instance to serialize with other code that locks
                // it.
                synchronized (queue) {
                    queue.getWritableDatabase().delete("cola", "reserva = ?", new String[] {String.valueOf(id)});
                }
                try {
                    return new JSONObject().put("__codigo", respuesta.code).put("seguir", false);
                } catch (Exception ignorada) {
                    return null;
                }
            }
            try {
                // The body is parsed before the status check, so a reply that is not JSON returns
                // null whatever its code.
                ultimo = new JSONObject(respuesta.body);
            } catch (Exception ilegible) {
                return null;
            }
            if (respuesta.code != 200) {
                return null; // la cola se queda
            }
            if (!lote.isEmpty()) {
                // Deleting ids up to the last id of the batch removes what was sent and keeps
                // anything with a higher id.
                final long maxId = lote.get(lote.size() - 1).id;
                synchronized (queue) {
                    queue.getWritableDatabase().delete("cola", "reserva = ? AND id <= ?",
                        new String[] {String.valueOf(id), String.valueOf(maxId)});
                }
            }
            // Example: 750 pending entries give batches of 300, 300 and 150, and the third one
            // ends the loop.
            if (lote.size() < 300) {
                return ultimo; // se vació
            }
        }
        // After 10 full batches the rest stays queued for the next call.
        return ultimo;
    }

    /** Marca un hito del viaje (recogido, en el punto, destino, terminado o deshacer). */
    public final void applyMark(final String tipo, final boolean navegar) {
        if (tipo == null) {
            return;
        }
        switch (tipo) {
            case "llega_punto":
                // idempotente (misma regla que la recogida).
                if (enPuntoT > 0 || !"en_camino".equals(fase)) {
                    return;
                }
                enPuntoT = System.currentTimeMillis();
                enPuntoOrigen = "conductor";
                break;
            case "recogido":
                // Once past "en_camino", a second press queues no event.
                if (!"en_camino".equals(fase)) {
                    return; // idempotente: el botón puede pulsarse dos veces
                }
                fase = "recogido";
                break;
            case "llega_destino":
                // llega_destino, terminado and deshacer only queue the event here; fase, terminado
                // and deshacerHasta are not changed by this method.
                break;
            case "terminado":
                if (!"recogido".equals(fase)) {
                    return;
                }
                break;
            case "deshacer":
                break;
            default:
                // Unknown types are ignored and nothing is queued.
                return;
        }
        final long ahora = System.currentTimeMillis();
        // Order: queue the event, save, rebuild notifications, tell the UI, then start a sync so
        // the event goes out promptly.
        logEvent(tipo, null, ahora);
        saveState();
        refreshForeground();
        broadcastStatus("marcado");
        sendPending();
        /* Tras recoger con navegación pedida, se lanza la navegación al destino 1,2 s después. */
        if (navegar && "recogido".equals(tipo)) {
            final JSONObject destino = datos.optJSONObject("destino");
            if (destino != null && destino.has("lat")) {
                final AutoNavigateRunnable lanzarMapa = new AutoNavigateRunnable(this, destino, (byte) 1);
                // Posted on the main handler; onDestroy removes it if it has not run yet.
                manejador.postDelayed(lanzarMapa, 1200);
            }
        }
    }

    /** Notificación persistente del modo conducción (canal silencioso). */
    public final Notification buildNotification() {
        final String siguiente = datos.optString("siguiente", "");
        // Example: siguiente "14:30 Centro" adds " Siguiente: 14:30 Centro" after the base text.
        final String texto = getString(R.string.seguimiento_texto) + (siguiente.isEmpty() ? "" : " Siguiente: " + siguiente);
        final NotificationBuilder builder = new NotificationBuilder(this, "seguimiento");
        builder.notification.icon = R.drawable.ic_aviso;
        builder.color = getColor(R.color.tinta);
        builder.contentTitle = NotificationBuilder.limitLength(getString(R.string.seguimiento_titulo));
        builder.contentText = NotificationBuilder.limitLength(texto);
        /* El texto entero en el panel desplegable. */
        final BigTextStyle estilo = new BigTextStyle();
        estilo.bigText = NotificationBuilder.limitLength(texto);
        builder.setStyle(estilo);
        builder.subText = NotificationBuilder.limitLength("en servicio");
        // Ongoing, so the user cannot swipe it away while the service runs.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.silent = true;
        builder.category = Notification.CATEGORY_SERVICE;
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        builder.localOnly = true;
        // Request codes 1, 2 and 3 keep separate PendingIntents for what is otherwise the same
        // activity intent.
        builder.contentIntent = activityPendingIntent(1);
        return builder.build();
    }

    public final PendingIntent activityPendingIntent(final int requestCode) {
        final Intent actividad = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses MainActivity
        // when it is already on top.
        return PendingIntent.getActivity(this, requestCode, actividad, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Acción de notificación: marca el hito sin necesidad de abrir la app. */
    public final PendingIntent markPendingIntent(final String tipo, final int id, final boolean navegar) {
        final Intent i = new Intent(this, Seguimiento.class)
            .setAction(ACCION_MARCAR)
            .putExtra("tipo", tipo)
            .putExtra("navegar", navegar);
        // The request code (11, 12 or 13) keeps the actions apart, because extras alone do not
        // make PendingIntents different.
        return PendingIntent.getService(this, id, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Notificación del viaje según la fase, con sus botones; con `avisar` va por el canal de avisos. */
    public final void updateNotification(final boolean avisar) {
        // Inactive services post nothing, so vibrate only vibrates.
        if (!active) {
            return;
        }
        final JSONObject recogida = datos.optJSONObject("recogida");
        final JSONObject destino = datos.optJSONObject("destino");
        final String telefono = datos.optString("telefono", "");
        // avisar picks the alert channel and makes the post non-silent, and the flag below lets it
        // alert again.
        final NotificationBuilder builder = new NotificationBuilder(this, avisar ? "seguimiento_avisos" : "seguimiento");
        builder.notification.icon = R.drawable.ic_aviso;
        builder.color = getColor(R.color.tinta);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, !avisar);
        builder.silent = !avisar;
        builder.category = Notification.CATEGORY_NAVIGATION;
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        // Priority matters only before notification channels; from API 26 the channel importance
        // decides.
        builder.priority = avisar ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT;
        builder.contentIntent = activityPendingIntent(2);
        final int min = estimateMinutes();
        // Keeps only + and digits: "+34 600 12 34 56" becomes "+34600123456". ACTION_DIAL opens
        // the dialer without calling.
        final PendingIntent llamar = !telefono.isEmpty()
            ? PendingIntent.getActivity(this, 20, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefono.replaceAll("[^+0-9]", ""))), PendingIntent.FLAG_IMMUTABLE)
            : null;
        switch (fase) {
            case "terminado":
                // Uses the hour from the summary, or the current time when there is no summary.
                builder.contentTitle = NotificationBuilder.limitLength("Servicio terminado · "
                    + (terminado != null ? terminado.optString("hora") : formatTime(System.currentTimeMillis())));
                final StringBuilder resumen = new StringBuilder();
                if (terminado != null) {
                    if (terminado.has("km") && !terminado.isNull("km")) {
                        // Formatted with a dot, then changed to a comma: 12.34 gives "12,3 km".
                        resumen.append(String.format(Locale.ROOT, "%.1f", terminado.optDouble("km")).replace('.', ',')).append(" km");
                    }
                    // A missing or JSON-null value leaves that part out.
                    if (!terminado.isNull("espera_min") && terminado.has("espera_min")) {
                        resumen.append(" · ").append(terminado.optInt("espera_min")).append(" min de espera");
                    }
                    /* Tiempo con el pasajero a bordo, si lo hay. */
                    if (!terminado.isNull("viaje_min") && terminado.has("viaje_min")) {
                        resumen.append(" · ").append(terminado.optInt("viaje_min")).append(" min de viaje");
                    }
                }
                builder.contentText = NotificationBuilder.limitLength(resumen.toString());
                // A finished trip can be dismissed.
                builder.setFlag(Notification.FLAG_ONGOING_EVENT, false);
                /* Mientras dura la ventana de deshacer, botón y caducidad 2 s después. */
                if (deshacerHasta > System.currentTimeMillis()) {
                    builder.addAction(0, markPendingIntent("deshacer", 13, false), "Deshacer");
                    // Example: the window ends in 30 s, so the notification expires after 32 s.
                    builder.timeoutAfter = deshacerHasta - System.currentTimeMillis() + 2000;
                }
                builder.addAction(0, activityPendingIntent(3), "Abrir");
                break;
            case "recogido":
                // Falls back to "el destino" when the destination has no name.
                builder.contentTitle = NotificationBuilder.limitLength("Con " + passengerName() + (destino != null ? " · hacia " + destino.optString("nombre", "el destino") : ""));
                builder.contentText = NotificationBuilder.limitLength(min >= 0 ? "Llega en " + min + " min" : "Navegando al destino");
                builder.addAction(0, markPendingIntent("terminado", 12, false), "Terminar");
                if (llamar != null) {
                    builder.addAction(0, llamar, "Llamar");
                }
                builder.addAction(0, activityPendingIntent(3), "Abrir");
                break;
            default: // en_camino: hacia la recogida
                if (enPuntoT > 0) {
                    builder.contentTitle = NotificationBuilder.limitLength("Esperando a " + passengerName());
                    builder.contentText = NotificationBuilder.limitLength("En el punto desde las " + formatTime(enPuntoT)
                        + (recogida != null && !recogida.optString("direccion").isEmpty() ? " · " + recogida.optString("direccion") : ""));
                    /* Cronómetro desde la llegada al punto. */
                    builder.showWhen = true;
                    // The chronometer counts up from the arrival mark, showing the waiting time.
                    builder.notification.when = enPuntoT;
                    builder.usesChronometer = true;
                } else {
                    final String hora = recogida != null ? recogida.optString("hora", "") : "";
                    builder.contentTitle = NotificationBuilder.limitLength((!hora.isEmpty() ? "Recogida " + hora : "Recogida") + " · " + passengerName());
                    builder.contentText = NotificationBuilder.limitLength((min >= 0 ? "Faltan " + min + " min" : "Vas a recoger")
                        + (recogida != null && !recogida.optString("direccion").isEmpty() ? " · " + recogida.optString("direccion") : ""));
                }
                // navegar true means that after the mark the map opens to the destination.
                builder.addAction(0, markPendingIntent("recogido", 11, true), "Recogido");
                if (llamar != null) {
                    builder.addAction(0, llamar, "Llamar");
                }
                builder.addAction(0, activityPendingIntent(3), "Abrir");
                break;
        }
        try {
            // A refused post is ignored and the previous notification stays.
            new NotificationHelper(this).notify(null, NOTIFICACION_EVENTO, builder.build());
        } catch (SecurityException ignorada) {}
    }

    /** A quién se atiende: el nombre, o un genérico según quién lleva el móvil. */
    public final String passengerName() {
        final String nombre = datos.optString("pasajero", "");
        if (!nombre.isEmpty()) {
            return nombre;
        }
        // quien defaults to "paciente": only the exact value "pasajero" gives "Pasajero", and
        // anything else gives "Paciente".
        return "pasajero".equals(datos.optString("quien", "paciente")) ? "Pasajero" : "Paciente";
    }

    /** Minutos estimados hasta el punto activo, o -1 si no hay datos creíbles. */
    public final int estimateMinutes() {
        final boolean camino = "en_camino".equals(fase);
        // The target is the pickup while "en_camino"; in any other phase it is the destination.
        final JSONObject destino = datos.optJSONObject(camino ? "recogida" : "destino");
        if (ultimaUbicacion == null || destino == null || !destino.has("lat")
            || System.currentTimeMillis() - ultimoFixMs > 300000) {
            return -1;
        }
        final float[] tramo = new float[1];
        Location.distanceBetween(ultimaUbicacion.getLatitude(), ultimaUbicacion.getLongitude(),
            destino.optDouble("lat"), destino.optDouble("lon"), tramo);
        // Example: 2000 m in a straight line becomes 2.6 km of road, and 2.6 / 28 × 60 = 5.57,
        // rounded up to 6 min.
        final double km = tramo[0] / 1000.0 * TRAMO_AJUSTE_DISTANCIA;
        /* Velocidad media supuesta de 28 km/h; mínimo 1 min salvo a menos de 150 m. */
        return km < 0.15 ? 0 : Math.max(1, (int) Math.ceil(km / 28.0 * 60.0));
    }

    /** Actualiza la notificación persistente, la del viaje y el globo. */
    public final void refreshForeground() {
        // Nothing is shown unless a trip is active.
        if (!active) {
            return;
        }
        try {
            // Re-posts 7001 so the "Siguiente" text follows the current datos.
            new NotificationHelper(this).notify(null, NOTIFICACION, buildNotification());
        } catch (SecurityException ignorada) {}
        updateNotification(false);
        /* El globo se muestra con permiso de superposición y sin MainActivity al frente. */
        if (globo != null) {
            // The overlay needs the draw-over-apps permission and is hidden while MainActivity is
            // resumed.
            if (Settings.canDrawOverlays(this) && !MainActivity.resumed) {
                globo.show();
            } else {
                globo.hide();
            }
            globo.refresh();
        }
    }

    /** Anota un evento en la cola local, con la última posición si tiene menos de 2 min. */
    public final void logEvent(final String tipo, final String detalle, final long t) {
        try {
            // The dashes are removed from a random UUID, giving each event its own
            // 32-hex-character ref.
            final JSONObject evento = new JSONObject().put("ref", UUID.randomUUID().toString().replace("-", ""));
            evento.put("t", t).put("tipo", tipo);
            if (detalle != null) {
                evento.put("detalle", detalle);
            }
            // A position is attached only if the last reading is under 2 minutes old.
            if (ultimaUbicacion != null && System.currentTimeMillis() - ultimoFixMs < 120000) {
                evento.put("lat", ultimaUbicacion.getLatitude()).put("lon", ultimaUbicacion.getLongitude()).put("p", Math.round(ultimaUbicacion.getAccuracy()));
            }
            // Type "e" entries go to eventos in syncQueue; if the insert fails, the event is lost
            // without notice.
            QueueDatabase.getInstance(this).insert(trackingId, "e", evento);
        } catch (Exception ignorada) {}
    }

    /** Estado limpio para un viaje nuevo. */
    public final void resetState() {
        // trackingId, datos and active are not touched; callers set the id and data right after.
        fase = "en_camino"; enPuntoT = 0; enPuntoMetros = -1; enPuntoOrigen = "";
        terminado = null; deshacerHasta = 0; noPresentaDesde = "";
        gpsPerdidoDesde = 0; conexionPerdidaDesde = 0; kmViaje = 0; ultimaUbicacion = null; ultimoFixMs = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * Keys and types must match restoreState. The last reading, its time, the loss times and
     * startTime are not saved, and kmViaje is narrowed to float. apply writes asynchronously.
     */
    public final void saveState() {
        try {
            getSharedPreferences("seguimiento", Context.MODE_PRIVATE).edit()
                .putBoolean("activo", active)
                .putInt("id", trackingId)
                .putString("datos", datos.toString())
                .putString("fase", fase)
                .putLong("enPuntoT", enPuntoT)
                .putInt("enPuntoM", enPuntoMetros)
                .putString("enPuntoOrigen", enPuntoOrigen)
                /* La tarjeta de cierre y la ventana de "deshacer" sobreviven a un cierre
                 de proceso. */
                .putString("terminado", terminado != null ? terminado.toString() : "")
                .putLong("deshacerHasta", deshacerHasta)
                .putString("noPresentaDesde", noPresentaDesde)
                .putFloat("kmViaje", (float) kmViaje)
                .apply();
        } catch (RuntimeException ignorada) {}
    }

    /** Recupera el estado guardado tras un reinicio de proceso; false si no hay viaje activo. */
    public final boolean restoreState() {
        final SharedPreferences prefs = getSharedPreferences("seguimiento", Context.MODE_PRIVATE);
        // When the saved flag is off, no field is changed.
        if (!prefs.getBoolean("activo", false)) return false;
        try {
            trackingId = prefs.getInt("id", 0);
            // Missing datos becomes an empty object, so later optString reads return their
            // defaults.
            datos = new JSONObject(prefs.getString("datos", "{}"));
            fase = prefs.getString("fase", "en_camino");
            enPuntoT = prefs.getLong("enPuntoT", 0);
            enPuntoMetros = prefs.getInt("enPuntoM", -1);
            enPuntoOrigen = prefs.getString("enPuntoOrigen", "");
            final String resumen = prefs.getString("terminado", "");
            // An empty string means there is no finish summary.
            terminado = resumen.isEmpty() ? null : new JSONObject(resumen);
            deshacerHasta = prefs.getLong("deshacerHasta", 0);
            noPresentaDesde = prefs.getString("noPresentaDesde", "");
            kmViaje = prefs.getFloat("kmViaje", 0);
            // An id that is not positive returns false even though the fields above have already
            // been overwritten.
            return trackingId > 0;
        } catch (Exception ilegible) {
            // Unreadable JSON returns false, and the fields read so far stay overwritten.
            return false;
        }
    }

}
