/*
 * Drives the Avisos messaging service with hand-built intents inside Robolectric and checks what
 * it leaves behind: channels and notifications in the shadow NotificationManager, the
 * AlertaActivity built from a notification's saved full-screen intent, and the requests a
 * PortalStandIn server records. message builds an event intent, deliver runs the service until it
 * stops itself, and the lookup helpers read the outcome back. Each test starts from an emptied
 * AlertaActivity.alertMap, so alerts from one test never reach the next.
 */
package com.jalvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.portal.PortalStandIn;
import unnamed.HttpClient;

/** Push messages reach Avisos through the messaging service stand-in, as on a device. */
@RunWith(RobolectricTestRunner.class)
public class AvisosTest {
    private Application app;
    private NotificationManager nm;
    /**
     * Only the token test starts a portal; tearDown stops it when set and always clears the
     * conductor.portal property that points the app at it.
     */
    private PortalStandIn portal;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // alertMap is static, so without this an earlier test's alarm entries would still be
        // present; the quitar test asserts it ends empty.
        AlertaActivity.alertMap.clear();
    }

    @After
    public void tearDown() {
        if (portal != null) {
            portal.stop();
        }
        System.clearProperty("conductor.portal");
    }

    /** Sends an intent to the Avisos service and waits until the service has handled it. */
    private void deliver(Intent intent) throws InterruptedException {
        // create then startCommand runs onStartCommand once with start id 1. Handling may finish
        // after startCommand returns, so the loop polls isStoppedBySelf for up to 500 × 10 ms
        // (about five seconds), and the assertion fails if the service never stops itself.
        Avisos service = Robolectric.buildService(Avisos.class, intent).create()
                .startCommand(0, 1).get();
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue("message handled", shadowOf(service).isStoppedBySelf());
        // Runs whatever is queued on the main looper, so its effects are visible to the assertions
        // that follow.
        shadowOf(Looper.getMainLooper()).idle();
        // Advances the simulated clock 5 ms per delivery, so consecutive messages are handled at
        // distinct times.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
    }

    private void message(String... kv) throws InterruptedException {
        // Fixed sender and message id, then the varargs as key/value pairs: message("titulo", "A",
        // "texto", "B") adds titulo=A and texto=B; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT");
        i.putExtra("from", "remitente").putExtra("google.message_id", "m1");
        for (int k = 0; k < kv.length; k += 2) {
            i.putExtra(kv[k], kv[k + 1]);
        }
        deliver(i);
    }

    /**
     * Matches tag and id, where a null tag matches only untagged notifications; null means nothing
     * active, which is how the tests check for a cancelled notification.
     */
    private Notification only(String tag, int id) {
        for (android.service.notification.StatusBarNotification s : shadowOf(nm).getActiveNotifications()) {
            if ((tag == null ? s.getTag() == null : tag.equals(s.getTag())) && s.getId() == id) {
                return s.getNotification();
            }
        }
        return null;
    }

    /**
     * Channel ids of every notification the shadow recorded, in its order; callers sort before
     * comparing.
     */
    private List<String> channelsOfPosted() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.add(n.getChannelId());
        }
        return out;
    }

    /**
     * Depth-first collection that stops at a TextView and descends only into ViewGroups.
     */
    private static void collectTexts(View v, List<TextView> out) {
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * First TextView in the window whose text equals label exactly, or null; tests click the
     * result directly, so a missing label fails with a NullPointerException.
     */
    private static TextView text(AlertaActivity a, String label) {
        List<TextView> all = new ArrayList<>();
        collectTexts(a.getWindow().getDecorView(), all);
        for (TextView t : all) {
            if (label.contentEquals(t.getText())) {
                return t;
            }
        }
        return null;
    }

    /**
     * The Intent inside a PendingIntent, used both to check extras and to launch AlertaActivity as
     * the system would.
     */
    private static Intent savedIntent(android.app.PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    @Test
    public void channelsAndNormalMessagesFollowTheTitle() throws Exception {
        // A pre-existing channel with id viajes is created first; after one message the test
        // expects it gone and viajes_nuevos, cambios and alarmas present.
        nm.createNotificationChannel(new NotificationChannel("viajes", "old", NotificationManager.IMPORTANCE_LOW));
        message("titulo", "Servicio anulado", "texto", "El cliente canceló", "url", "https://x.example/v/1");
        assertNull(nm.getNotificationChannel("viajes"));
        NotificationChannel nuevos = nm.getNotificationChannel("viajes_nuevos");
        // The new channel's sound URI must end with the resource id of R.raw.aviso.
        assertTrue(nuevos.getSound().toString().endsWith("/" + com.txofi.conductor.R.raw.aviso));
        assertNotNull(nm.getNotificationChannel("cambios"));
        assertNotNull(nm.getNotificationChannel("alarmas"));
        message("titulo", "Servicio nuevo", "texto", "Recogida 18:45");
        // A message without a title is silent.
        message("texto", "sin título");
        // Three messages were sent but the untitled one posts nothing, so the sorted ids are
        // exactly cambios (from «Servicio anulado») and viajes_nuevos (from «Servicio nuevo»).
        List<String> posted = channelsOfPosted();
        posted.sort(null);
        assertEquals(List.of("cambios", "viajes_nuevos"), posted);
        Notification anulado = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("cambios".equals(n.getChannelId())) anulado = n;
        }
        assertEquals("Servicio anulado", anulado.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A cambios notification has no full-screen intent; its content intent opens MainActivity
        // with the url extra unchanged.
        assertNull(anulado.fullScreenIntent);
        Intent open = savedIntent(anulado.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://x.example/v/1", open.getStringExtra("url"));
    }

    @Test
    public void alarmShowsFullScreenAndQuitarRemovesIt() throws Exception {
        // prioridad=alarma with codigo 77 must post under tag alarma:77 and id 7100, on the
        // alarmas channel, with FLAG_INSISTENT set.
        message("prioridad", "alarma", "codigo", "77", "titulo", "Servicio urgente", "texto", "Calle Mayor 3");
        Notification n = only("alarma:77", 7100);
        assertNotNull(n);
        assertEquals("alarmas", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        Intent full = savedIntent(n.fullScreenIntent);
        assertEquals("alarma:77", full.getStringExtra("alarma"));
        // The datos bundle carries the message fields but not the from key.
        assertFalse(full.getBundleExtra("datos").containsKey("from"));
        AlertaActivity alerta = Robolectric.buildActivity(AlertaActivity.class, full).setup().get();
        assertNotNull(text(alerta, "Servicio urgente"));

        // A quitar message naming the tag cancels the notification, finishes the open alert and
        // empties alertMap.
        message("quitar", "alarma:77");
        assertNull(only("alarma:77", 7100));
        assertTrue(alerta.isFinishing());
        assertTrue(AlertaActivity.alertMap.isEmpty());
    }

    @Test
    public void laterSilencesTheAlarmButKeepsIt() throws Exception {
        // grupo=alarma must lead to the same tag scheme and id as prioridad=alarma.
        message("grupo", "alarma", "codigo", "9", "titulo", "Te toca");
        Intent full = savedIntent(only("alarma:9", 7100).fullScreenIntent);
        AlertaActivity alerta = Robolectric.buildActivity(AlertaActivity.class, full).setup().get();
        // «Más tarde» finishes the alert yet leaves alarma:9 posted, now without FLAG_INSISTENT
        // and without a full-screen intent.
        text(alerta, "Más tarde").performClick();
        assertTrue(alerta.isFinishing());
        Notification again = only("alarma:9", 7100);
        assertNotNull(again);
        assertEquals(0, again.flags & Notification.FLAG_INSISTENT);
        assertNull(again.fullScreenIntent);
    }

    @Test
    public void reservaOpensAssignmentScreen() throws Exception {
        // tipo=reserva posts on viajes_nuevos with a full-screen intent; the amount, time, origin
        // and destination feed the assignment screen.
        message("tipo", "reserva", "titulo", "Servicio nuevo", "importe", "24,50 €",
                "hora", "Hoy · 18:45", "origen", "Estación", "destino", "Aeropuerto",
                "url", "https://x.example/r/5");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("viajes_nuevos", n.getChannelId());
        Intent full = savedIntent(n.fullScreenIntent);
        AlertaActivity first = Robolectric.buildActivity(AlertaActivity.class, full).setup().get();
        assertNotNull(text(first, "RESERVA NUEVA"));
        assertNotNull(text(first, "24,50 €"));
        // «Ver reserva» starts MainActivity with the reserva url and finishes the alert.
        text(first, "Ver reserva").performClick();
        Intent opened = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://x.example/r/5", opened.getStringExtra("url"));
        assertTrue(first.isFinishing());

        // A second alert built from the same intent and dismissed with «Más tarde» finishes
        // without starting any activity.
        AlertaActivity second = Robolectric.buildActivity(AlertaActivity.class, full).setup().get();
        text(second, "Más tarde").performClick();
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void newTokenReachesPortalOnlyWithSession() throws Exception {
        portal = PortalStandIn.start(0);
        System.setProperty("conductor.portal", portal.baseUrl());
        // Two NEW_TOKEN events: one before any session token is saved and one after; only the
        // second may reach the portal.
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN");
        deliver(new Intent(token).putExtra("token", "sin-sesion"));
        HttpClient.saveToken(app, "sesion-1");
        deliver(new Intent(token).putExtra("token", "con-sesion"));
        List<String> got = portal.received();
        // Polls about five seconds for the request; exactly one must arrive, starting with app_fcm
        // and carrying con-sesion.
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            got = portal.received();
        }
        assertEquals(1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("app_fcm ") && got.get(0).contains("con-sesion"));
    }
}
