/*
 * Receives Firebase Cloud Messaging pushes, turns them into Android notifications on three
 * channels, and forwards refreshed FCM tokens to the server. onMessageReceived first reduces the
 * payload to a string map, then takes one of three paths: a "quitar" message withdraws a shown
 * alarm, an alarm message posts an insistent full-screen notification that is recorded in
 * AlertaActivity.alertMap, and any other message posts a one-off notification whose channel
 * is chosen from keywords in the title. Alarm notifications share the tag format "alarma:<codigo>"
 * and the fixed id ALARM_NOTIF_ID, so posting, re-posting through sendAlarmNotification and
 * cancelling all reach the same notification. createIconBitmap supplies the large icon for both
 * kinds, and mainHandler runs follow-up work on the main thread.
 */
package com.jalvoro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.txofi.conductor.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import unnamed.AlarmEntry;
import unnamed.BigTextStyle;
import unnamed.DataMap;
import unnamed.HideRunnable;
import unnamed.HttpClient;
import unnamed.IncomingMessage;
import unnamed.NotificationBuilder;
import unnamed.NotificationHelper;
import unnamed.RequestTask;
import unnamed.ResponseCallback;

public class Avisos extends FirebaseMessagingService {
    /**
     * Static handler on the main looper, shared by the message callback, so the hide and 60-second
     * timeout runnables run on the UI thread rather than on the thread that delivered the message.
     */
    public static final Handler mainHandler =
            new Handler(Looper.getMainLooper());

    /** Crea los canales de notificación y borra el antiguo "viajes". */
    public static void createNotificationChannels(ContextWrapper ctx) {
        android.app.NotificationManager nm =
                ctx.getSystemService(android.app.NotificationManager.class);
        // Runs on every call, so the "viajes" channel cannot linger beside the three channels
        // created below.
        nm.deleteNotificationChannel("viajes");
        // Used by the two message channels; the alarm channel builds its own attributes with
        // USAGE_ALARM so that its sound follows the alarm volume stream.
        AudioAttributes notifAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // Viajes nuevos: sonido propio de la app.
        NotificationChannel nuevos = new NotificationChannel(
                "viajes_nuevos", ctx.getString(R.string.canal_viajes),
                android.app.NotificationManager.IMPORTANCE_HIGH);
        nuevos.setDescription(ctx.getString(R.string.canal_viajes_desc));
        nuevos.enableVibration(true);
        // Android pattern format: the first entry is the delay, then on and off times alternate in
        // ms, giving three buzzes of 400, 400 and 700 ms with 150 ms gaps and no initial delay.
        nuevos.setVibrationPattern(new long[]{0, 400, 150, 400, 150, 700});
        nuevos.setSound(
                Uri.parse("android.resource://" + ctx.getPackageName()
                        + "/" + R.raw.aviso),
                notifAttrs);
        nuevos.setLockscreenVisibility(
                Notification.VISIBILITY_PUBLIC);
        NotificationChannel cambios = new NotificationChannel(
                "cambios", ctx.getString(R.string.canal_cambios),
                android.app.NotificationManager.IMPORTANCE_HIGH);
        cambios.setDescription(ctx.getString(R.string.canal_cambios_desc));
        // Cambios y cancelaciones: con sonido y vibración.
        cambios.enableVibration(true);
        // Two 250 ms buzzes 150 ms apart, shorter than the pattern for new trips.
        cambios.setVibrationPattern(new long[]{0, 250, 150, 250});
        cambios.setSound(
                RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION),
                notifAttrs);
        cambios.setLockscreenVisibility(
                Notification.VISIBILITY_PUBLIC);
        // Once a channel id exists, Android keeps its importance, sound and vibration, so these
        // settings only apply the first time each id is created; later calls refresh only the name
        // and description.
        nm.createNotificationChannel(nuevos);
        nm.createNotificationChannel(cambios);
        NotificationChannel alarmas = new NotificationChannel(
                "alarmas", ctx.getString(R.string.canal_alarmas),
                android.app.NotificationManager.IMPORTANCE_HIGH);
        alarmas.setDescription(ctx.getString(R.string.canal_alarmas_desc));
        alarmas.enableVibration(true);
        // Three 900 ms pulses with 400 ms pauses, the longest of the three patterns.
        alarmas.setVibrationPattern(
                new long[]{0, 900, 400, 900, 400, 900});
        alarmas.enableLights(true);
        alarmas.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        alarmas.setBypassDnd(true);
        // Sonido de alarma del sistema; si no hay, el tono de llamada.
        Uri alarmaSonido = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM);
        if (alarmaSonido == null) {
            alarmaSonido = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_RINGTONE);
        }
        alarmas.setSound(alarmaSonido, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        nm.createNotificationChannel(alarmas);
    }

    /** Icono grande de la notificación: fondo de color con el icono del
     *  tipo de aviso. Devuelve null si el tipo no se reconoce o algo falla. */
    public static android.graphics.Bitmap createIconBitmap(ContextWrapper ctx,
            String icono, String titulo) {
        // A null title becomes "" so every keyword test below simply fails; lower-casing with
        // Locale.ROOT keeps the matching independent of the device language.
        String t = titulo == null ? "" : titulo.toLowerCase(
                java.util.Locale.ROOT);
        // A non-empty icono always wins; otherwise the first matching keyword decides, so
        // "Servicio nuevo anulado" yields "nuevo" because the startsWith test comes before the
        // "anulad" test, and a title with no keyword yields "", which the switch rejects.
        String tipo = icono != null && !icono.isEmpty() ? icono
                : (t.startsWith("servicio nuevo") ? "nuevo"
                : (t.contains("anulad") || t.contains("cancel") ? "anulado"
                : (t.contains("ya no tienes") || t.contains("quitado") ? "quitado"
                : (t.startsWith("cambio de hora") ? "cambio_hora"
                : (t.contains("modific") ? "modificado"
                : (t.contains("horario") ? "horario"
                : (t.contains("suspensi") ? "suspension"
                : (t.contains("asignad") ? "asignado" : ""))))))));
        int color = 0xFFB42318;
        int iconRes = R.drawable.ic_mas;
        // Only this default is ever used: every case sets color and iconRes, while nuevo, anulado,
        // cambio_hora and alarma keep this tint.
        int tint = 0xFFFFFFFF;
        // "central" and "alarma" come only through the icono argument, because the title inference
        // above never produces them.
        switch (tipo) {
            case "asignado":
                color = 0xFFE9ECEF;
                iconRes = R.drawable.ic_mas;
                tint = 0xFF08090A;
                break;
            case "nuevo":
                color = 0xFF15803D;
                iconRes = R.drawable.ic_mas;
                break;
            case "anulado":
                color = 0xFFB42318;
                iconRes = R.drawable.ic_cruz;
                break;
            case "quitado":
                color = 0xFFE9ECEF;
                iconRes = R.drawable.ic_menos_circulo;
                tint = 0xFF08090A;
                break;
            case "modificado":
                color = 0xFFE9ECEF;
                iconRes = R.drawable.ic_cambio;
                tint = 0xFF08090A;
                break;
            case "cambio_hora":
                color = 0xFF2F6FE4;
                iconRes = R.drawable.ic_reloj;
                break;
            case "horario":
                color = 0xFFE9ECEF;
                iconRes = R.drawable.ic_calendario;
                tint = 0xFF08090A;
                break;
            case "suspension":
                color = 0xFFE9ECEF;
                iconRes = R.drawable.ic_reloj;
                tint = 0xFF08090A;
                break;
            case "central":
                color = 0xFFE9ECEF;
                iconRes = R.drawable.ic_campana;
                tint = 0xFF08090A;
                break;
            case "alarma":
                color = 0xFFB42318;
                iconRes = R.drawable.ic_reloj;
                break;
            default:
                return null;
        }
        try {
            float dens =
                    ctx.getResources().getDisplayMetrics().density;
            // The bitmap is 48 dp square with a 12 dp margin around the glyph; at density 2.0 that
            // is a 96 px bitmap, a 24 px inset and a 48 px icon area.
            int size = Math.round(48 * dens);
            int inset = Math.round(12 * dens);
            Bitmap bmp = Bitmap.createBitmap(size, size,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            // Corner radius of 12 dp on both axes, scaled with the same density as the size.
            c.drawRoundRect(new RectF(0, 0, size, size),
                    12 * dens, 12 * dens, p);
            Drawable d = ctx.getDrawable(iconRes);
            if (d != null) {
                // mutate() gives this drawable its own state, so the tint does not spread to other
                // users of the same resource.
                d = d.mutate();
                d.setTint(tint);
                d.setBounds(inset, inset, size - inset, size - inset);
                d.draw(c);
            }
            return bmp;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Construye la notificación de alarma. persistent: suena en bucle
     *  (FLAG_INSISTENT) y lleva pantalla completa si se da. */
    public static Notification buildAlarmNotification(ContextWrapper ctx,
                                                      Bundle datos, PendingIntent pi,
                                                      PendingIntent fullScreen,
                                                      boolean persistent) {
        // Missing keys fall back to "", so the text fields are never null; datos itself must not
        // be null.
        String titulo = datos.getString("titulo", "");
        String texto = datos.getString("texto", "");
        NotificationBuilder b = new NotificationBuilder(ctx, "alarmas");
        b.notification.icon = R.drawable.ic_aviso;
        b.color = 0xFFB42318;
        b.contentTitle = NotificationBuilder.limitLength(titulo);
        b.contentText = NotificationBuilder.limitLength(texto);
        BigTextStyle style = new BigTextStyle();
        style.bigText = NotificationBuilder.limitLength(texto);
        b.setStyle(style);
        b.priority = Notification.PRIORITY_MAX;
        b.category = Notification.CATEGORY_ALARM;
        b.visibility = Notification.VISIBILITY_PUBLIC;
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        // Tapping falls back to the full-screen intent when no content intent is given.
        b.contentIntent = pi != null ? pi : fullScreen;
        // For non-persistent re-posts, an update over an existing notification with the same tag
        // and id does not sound or vibrate again.
        b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, !persistent);
        Bitmap big = createIconBitmap(ctx, "alarma", titulo);
        if (big != null) {
            b.setLargeIcon(big);
        }
        if (persistent && fullScreen != null) {
            b.fullScreenIntent = fullScreen;
            b.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
        }
        // FLAG_INSISTENT is added to the built Notification, so its sound repeats until the
        // notification is cancelled or the user opens the notification shade.
        Notification n = b.build();
        if (persistent) {
            n.flags |= Notification.FLAG_INSISTENT;
        }
        return n;
    }

    /** Vuelve a publicar, sin bucle ni pantalla completa, la notificación
     *  de una alarma registrada. */
    public static void sendAlarmNotification(ContextWrapper ctx, String alarmTag) {
        // Entries are put there by onMessageReceived when an alarm is posted and removed by a
        // "quitar" message; an unknown tag does nothing.
        AlarmEntry e =
                (AlarmEntry) AlertaActivity.alertMap.get(alarmTag);
        if (e == null) {
            return;
        }
        try {
            // The same tag and ALARM_NOTIF_ID replace the insistent notification, which stops the
            // loop, while the stored content intent is kept and no full-screen intent is added.
            new NotificationHelper(ctx).notify(alarmTag,
                    ALARM_NOTIF_ID, buildAlarmNotification(
                            ctx, e.bundle, e.intent, null, false));
        } catch (SecurityException ignored) { }
    }


    @Override
    public final void onMessageReceived(IncomingMessage msg) {
        // Datos del mensaje, sin las claves internas de FCM.
        if (msg.data == null) {
            // When the message carries no parsed data map, one is rebuilt from the raw extras
            // bundle.
            BaseBundle extras = msg.bundle;
            DataMap valores = new DataMap(0);
            for (String clave : extras.keySet()) {
                Object valor = extras.get(clave);
                // Only string values are kept; any other type is dropped.
                if (valor instanceof String) {
                    String texto = (String) valor;
                    // Keys starting with google. or gcm., plus from, message_type and
                    // collapse_key, are left out, so only the sender's own fields reach the app.
                    if (!clave.startsWith("google.") && !clave.startsWith("gcm.")
                            && !clave.equals("from")
                            && !clave.equals("message_type")
                            && !clave.equals("collapse_key")) {
                        valores.put(clave, texto);
                    }
                }
            }
            // The rebuilt map is stored back on the message, so later reads of msg.data see the
            // same map.
            msg.data = valores;
        }
        // This copy is read from here on, so msg.data itself is never changed.
        Map<String, String> datos = new HashMap<>(msg.data);
        // Ensures that every channel id used below exists before any notify call.
        createNotificationChannels(this);
        // "quitar": retira una alarma ya mostrada.
        String quitar = datos.get("quitar");
        // Only values with the "alarma:" prefix are handled here; any other value falls through,
        // and the message is treated as a normal one.
        if (quitar != null && quitar.startsWith("alarma:")) {
            new NotificationHelper(this).manager
                    .cancel(quitar, ALARM_NOTIF_ID);
            // Removing the entry stops sendAlarmNotification from posting this alarm again.
            AlertaActivity.alertMap.remove(quitar);
            mainHandler.post(new HideRunnable(quitar, (byte) 0));
            return;
        }
        String titulo = datos.get("titulo");
        String texto = datos.get("texto");
        // A title from the data map takes precedence; the body of the notification block is used
        // only when the title also came from that block.
        if (titulo == null && msg.getNotification() != null) {
            // Mensaje con bloque notification en lugar de datos.
            titulo = msg.getNotification().title;
            texto = msg.getNotification().body;
        }
        if (titulo == null) {
            return; // mensaje silencioso: no mostrar nada
        }
        if (texto == null) {
            texto = "";
        }
        // Al tocar, abre MainActivity con la URL del aviso
        Intent intent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("url", datos.get("url"));
        // ID de la notificación a partir de la hora actual
        int n = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
        // The request code n is the clock's low 31 bits, so it is never negative and differs per
        // message; because the request code is part of a PendingIntent's identity,
        // FLAG_UPDATE_CURRENT does not rewrite the url of earlier notifications.
        PendingIntent pi = PendingIntent.getActivity(this, n, intent,
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        // Copia de los datos del aviso para la pantalla de alerta
        Bundle datosAviso = new Bundle();
        // Every data field is copied, then titulo and texto are overwritten with the resolved
        // values, including those taken from the notification block or the "" default.
        for (Map.Entry<String, String> e : datos.entrySet()) {
            datosAviso.putString(e.getKey(), e.getValue());
        }
        datosAviso.putString("titulo", titulo);
        datosAviso.putString("texto", texto);
        String grupo = datos.get("grupo");
        // Either key set to "alarma" makes the message an alarm, whatever its title.
        boolean esAlarma = "alarma".equals(datos.get("prioridad"))
                || "alarma".equals(grupo);
        if (esAlarma) {
            // Alarma: notificación en bucle con pantalla completa. Un
            // mismo código reutiliza la misma notificación (mismo tag e id).
            String codigo = datosAviso.getString("codigo");
            // A codigo of "123" gives the tag "alarma:123"; a missing or empty codigo gives
            // "alarma:-", so all such alarms share one notification.
            String tag = "alarma:"
                    + (codigo == null || codigo.isEmpty() ? "-" : codigo);
            Intent alerta = new Intent(this, AlertaActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("datos", datosAviso).putExtra("alarma", tag);
            // Using tag.hashCode() as the request code makes a repeated codigo reuse the same
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its datos extras.
            PendingIntent fullScreen = PendingIntent.getActivity(this,
                    tag.hashCode(), alerta,
                    PendingIntent.FLAG_IMMUTABLE
                            | PendingIntent.FLAG_UPDATE_CURRENT);
            // Stored before posting, so sendAlarmNotification and AlertaActivity can find the data
            // and content intent by tag; a repeated tag replaces the earlier entry.
            AlertaActivity.alertMap.put(tag,
                    new AlarmEntry(datosAviso, pi));
            try {
                new NotificationHelper(this).notify(tag, ALARM_NOTIF_ID,
                        buildAlarmNotification(this, datosAviso, pi,
                                fullScreen, true));
            } catch (SecurityException ignored) {
                // When posting fails, neither the alert screen nor the timeout is started.
                return;
            }
            // Si la app está en primer plano, abre ya la pantalla de alerta
            if (MainActivity.resumed) {
                try {
                    startActivity(alerta);
                } catch (RuntimeException ignored) { }
            }
            // Tope de 60 s para la alarma
            mainHandler.postDelayed(new ResponseCallback(this, tag, (byte) 0),
                    60_000L);
            return;
        }
        // Canal según el título: cambios, anulaciones y similares van a
        // "cambios"; el resto a "viajes_nuevos"
        String t = titulo.toLowerCase(Locale.ROOT);
        // This keyword list is broader than the one in createIconBitmap: "cambio" anywhere in the
        // title counts, so "Cambio de hora" goes to "cambios", and a title with none of these
        // words goes to "viajes_nuevos".
        String id = t.contains("cancel") || t.contains("modific")
                || t.contains("anulad") || t.contains("quitado")
                || t.contains("ya no tienes") || t.contains("horario")
                || t.contains("suspensi") || t.contains("cambio")
                ? "cambios" : "viajes_nuevos";
        NotificationBuilder b = new NotificationBuilder(this, id);
        b.notification.icon = R.drawable.ic_aviso;
        b.color = getColor(R.color.tinta);
        b.contentTitle = NotificationBuilder.limitLength(titulo);
        b.contentText = NotificationBuilder.limitLength(texto);
        BigTextStyle style = new BigTextStyle();
        style.bigText = NotificationBuilder.limitLength(texto);
        b.setStyle(style);
        b.priority = Notification.PRIORITY_HIGH;
        b.category = Notification.CATEGORY_MESSAGE;
        b.visibility = Notification.VISIBILITY_PUBLIC;
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        b.contentIntent = pi;
        // The icono field from the data, when present, overrides the icon inferred from the title.
        Bitmap big = createIconBitmap(this, datos.get("icono"), titulo);
        if (big != null) {
            b.setLargeIcon(big);
        }
        // Reserva/servicio nuevo: pantalla completa. Si la app ya está
        // en primer plano, lanza la actividad de inmediato.
        String tipo = datos.get("tipo");
        // Only for messages on the new-trips channel whose tipo is reserva or servicio; change
        // messages never get a full-screen screen.
        if ("viajes_nuevos".equals(id) && ("reserva".equals(tipo)
                || "servicio".equals(tipo))) {
            Intent alerta = new Intent(this, AlertaActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("datos", datosAviso)
                    .putExtra("aviso", n);
            // Request code n + 1 keeps this PendingIntent separate from the content intent, which
            // uses n.
            b.fullScreenIntent = PendingIntent.getActivity(this, n + 1,
                    alerta, PendingIntent.FLAG_IMMUTABLE
                            | PendingIntent.FLAG_UPDATE_CURRENT);
            b.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
            b.category = Notification.CATEGORY_ALARM;
            if (MainActivity.resumed) {
                try {
                    startActivity(alerta);
                } catch (RuntimeException ignored) { }
            }
        }
        try {
            // A null tag with id n gives each message its own notification; two messages within
            // the same millisecond share an id, and the second replaces the first.
            new NotificationHelper(this)
                    .notify(null, n, b.build());
        } catch (SecurityException ignored) { }
    }

    /** Mismo id fijo para la notificación de alarma y para quitarla. */
    public static final int ALARM_NOTIF_ID = 7100;

    @Override
    public final void onNewToken(String token) {
        // A null token is not sent.
        if (token == null) {
            return;
        }
        // El token nuevo solo se envía al servidor si hay sesión.
        if (HttpClient.readToken(this) == null) {
            return;
        }
        try {
            // Builds the body {"fcm": token} and queues a RequestTask for "app_fcm" with the
            // stored session token on HttpClient.executor; any exception, including a
            // JSONException from put, is discarded.
            JSONObject b = new JSONObject();
            b.put("fcm", token);
            String cuerpo = b.toString();
            String tk = HttpClient.readToken(getApplicationContext());
            HttpClient.executor.execute(
                    new RequestTask("app_fcm", tk, cuerpo, null));
        } catch (Exception ignored) {
        }
    }

}
