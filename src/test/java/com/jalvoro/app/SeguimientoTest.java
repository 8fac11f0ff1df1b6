/*
 * Robolectric tests that drive the Seguimiento tracking service through its start-command actions
 * (empezar, marcar, enviar, parar, and a null-intent sticky restart). They check what reaches a
 * local HTTP portal, the on-device queue, shared preferences, notifications and the floating
 * overlay. Each test opens trips on the portal, starts the service with start(), then feeds it
 * location fixes or actions. It then polls with await() while the upload thread talks to the
 * portal, and usually waits for enviando to clear before the next action so one sync ends before
 * another begins. setUp and tearDown reset the portal, the queue singleton and the static service
 * instance, so each test starts with an empty queue and no running service.
 */
package com.jalvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import stubs.portal.PortalStandIn;
import unnamed.QueueDatabase;

@RunWith(RobolectricTestRunner.class)
public class SeguimientoTest {
    /**
     * The %d is the trip id. The pickup hour 10:30, the pickup address and the destination
     * 40.1,-3.1 are what the notification title, the overlay card and the navigation intent are
     * checked against below.
     */
    private static final String TRIP = "{\"id\":%d,\"pasajero\":\"Ana Ruiz\",\"telefono\":\"+34 600 12 34 56\","
            + "\"recogida\":{\"lat\":40.0,\"lon\":-3.0,\"hora\":\"10:30\",\"direccion\":\"Calle Mayor 1\"},"
            + "\"destino\":{\"lat\":40.1,\"lon\":-3.1,\"nombre\":\"Hospital\"}}";
    private PortalStandIn portal;
    private Application app;
    /**
     * Every service built by start() is kept here so tearDown can end its upload thread and clear
     * its handler.
     */
    private final List<Seguimiento> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl() then reports the real one.
        portal = PortalStandIn.start(0);
        // tearDown clears this property again after stopping the server.
        System.setProperty("conductor.portal", portal.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Both location permissions and the overlay permission are granted before any service
        // starts; the tests expect tracking and the floating card without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        // the queue is a process-wide singleton; each test gets its own application and database
        java.lang.reflect.Field f = QueueDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() throws InterruptedException {
        // A sync still running would post into the next test's main looper.
        for (Seguimiento s : services) {
            // The thread is quit and joined, so it has ended before the handler's pending
            // callbacks and messages are dropped.
            s.hiloSubida.quit();
            s.hiloSubida.join();
            s.manejador.removeCallbacksAndMessages(null);
        }
        Seguimiento.instancia = null; // the process ends with the test
        portal.stop();
        System.clearProperty("conductor.portal");
    }

    /**
     * Only onCreate runs during build, so the intent is delivered by hand with start id 1. A null
     * intent mimics a system restart.
     */
    private Seguimiento start(Intent intent) {
        Seguimiento s = Robolectric.buildService(Seguimiento.class, intent).create().get();
        services.add(s);
        s.onStartCommand(intent, 0, 1);
        return s;
    }

    private Intent action(String accion) {
        return new Intent(app, Seguimiento.class).setAction(accion);
    }

    private Seguimiento empezar(int id) {
        return start(action("empezar").putExtra("datos", String.format(TRIP, id)));
    }

    /**
     * Polls for up to 10 s. Each round runs the main-looper work posted so far, checks the
     * condition, then sleeps 20 ms so the background thread can progress. fail throws once the
     * deadline has passed.
     */
    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * A fresh fix with 10 m accuracy at longitude -3.0; latitude 40.0 matches the pickup in TRIP.
     */
    private Location fix(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(-3.0);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * The portal logs each request as its p parameter, a space, then the body, so the prefix picks
     * out position uploads.
     */
    private int posts() {
        int n = 0;
        for (String line : portal.received()) {
            if (line.startsWith("posicion")) {
                n++;
            }
        }
        return n;
    }

    /**
     * Depth-first search for the first view whose content description or text equals text exactly.
     * String.valueOf turns a missing description into the string null.
     */
    private static View find(View v, String text) {
        if (text.equals(String.valueOf(v.getContentDescription()))
                || (v instanceof TextView && text.contentEquals(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Goes through the static instance, so it also works after a sticky restart. It asserts with
     * the text as the message when nothing matches.
     */
    private View overlay(String text) {
        Seguimiento s = Seguimiento.instancia;
        View v = s.globo.overlayView == null ? null : find(s.globo.overlayView, text);
        assertNotNull(text, v);
        return v;
    }

    /**
     * Returns the first posted notification whose title contains title, or null when none does.
     */
    private Notification posted(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (t != null && t.toString().contains(title)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Sends a real down/up pair 50 ms apart at (5, 5). The overlay toggle treats this as a tap,
     * but not performClick (see overlayButtonsDoWhatTheySay).
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void empezarStartsForegroundWithNotificationAndOverlay() throws Exception {
        portal.openTrip(5);
        Seguimiento s = empezar(5);
        assertTrue(s.active);
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertNotNull("trip notification", posted("Recogida 10:30 · Ana Ruiz"));
        // Attachment to the window is only checked after pending main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.globo.overlayView.isAttachedToWindow());
        assertNotNull(overlay("Calle Mayor 1"));
        // The activo flag is what a sticky restart reads back (see reanudarPicksTripFromPrefs).
        assertTrue(app.getSharedPreferences("seguimiento", Context.MODE_PRIVATE).getBoolean("activo", false));
    }

    @Test
    public void fixesAndMarksReachPortalInBatchesAndLeaveQueue() throws Exception {
        portal.openTrip(5);
        Seguimiento s = empezar(5);
        // Lets the first sync from empezar end before the fix and the mark are queued.
        await(() -> !s.enviando);
        s.onLocationChanged(fix(40.0));
        s.onStartCommand(action("marcar").putExtra("tipo", "llega_punto"), 0, 2);
        // Done only when the upload thread is idle, the local queue for trip 5 is empty and the
        // portal has stored the mark.
        await(() -> !s.enviando && QueueDatabase.getInstance(app).count(5) == 0
                && portal.trip(5) != null && portal.trip(5).toString().contains("llega_punto"));
        JSONObject trip = portal.trip(5);
        assertTrue(trip.toString(), trip.toString().contains("40"));
        assertTrue(s.enPuntoT > 0);
    }

    @Test
    public void positionsArriveOnceLocationIsSwitchedOnDuringTheTrip() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Location is off when tracking starts and is turned on mid-trip; the simulated fix must
        // still reach the service.
        shadowOf(lm).setLocationEnabled(false);
        portal.openTrip(5);
        Seguimiento s = empezar(5);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).simulateLocation(fix(40.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(s.ultimaUbicacion);
    }

    @Test
    public void aNewTripWhileTrackingWaitsForItsOwnFirstPosition() throws Exception {
        portal.openTrip(5);
        portal.openTrip(6);
        Seguimiento s = empezar(5);
        // Backdating by 120000 ms makes trip 5 older than the one minute a trip gets to find its
        // first fix.
        s.startTime -= 120000; // trip 5 began two minutes ago
        // Starting trip 6 on the same service must restart that clock, so a tick right away
        // reports no signal loss.
        s.onStartCommand(action("empezar").putExtra("datos", String.format(TRIP, 6)), 0, 2);
        s.locationTick.run();
        assertEquals("no signal loss before trip 6 had a minute to find one", 0, s.gpsPerdidoDesde);
    }

    @Test
    public void secondEnviarSendsAgain() throws Exception {
        portal.openTrip(5);
        Seguimiento s = empezar(5);
        await(() -> !s.enviando && posts() >= 1);
        // Each enviar, sent with the round number as start id, must add one more posicion request:
        // at least 2 after round 2 and 3 after round 3.
        for (int round = 2; round <= 3; round++) {
            final int expected = round;
            s.onStartCommand(action("enviar"), 0, round);
            await(() -> posts() >= expected && !s.enviando);
        }
    }

    @Test
    public void goneOrClosedTripEmptiesItsQueueAndEndsTracking() throws Exception {
        portal.openTrip(7);
        portal.closeTrip(7);
        for (int id : new int[] {9, 7}) { // 9 is unknown (404), 7 is closed (409)
            QueueDatabase q = QueueDatabase.getInstance(app);
            q.insert(id, "p", new JSONObject().put("t", 1).put("lat", 40).put("lon", -3).put("p", 5));
            // Trip 11 gets a row each round in the same database, so its count is 1 after the
            // first round and 2 after the second. Only the ended trip's rows may go.
            q.insert(11, "e", new JSONObject().put("tipo", "recogido"));
            Seguimiento s = empezar(id);
            // The 404 or 409 answer to the first sync must end tracking without any further
            // action.
            await(() -> shadowOf(s).isStoppedBySelf());
            assertFalse(s.active);
            assertEquals(0, q.count(id));
            assertEquals("other trips keep their queue", id == 9 ? 1 : 2, q.count(11));
            assertFalse(app.getSharedPreferences("seguimiento", Context.MODE_PRIVATE).getBoolean("activo", true));
        }
    }

    @Test
    public void reanudarPicksTripFromPrefs() throws Exception {
        portal.openTrip(6);
        // This is the saved state a restart reads: the active flag, the trip id, the trip JSON and
        // the phase recogido.
        app.getSharedPreferences("seguimiento", Context.MODE_PRIVATE).edit().putBoolean("activo", true)
                .putInt("id", 6).putString("datos", String.format(TRIP, 6)).putString("fase", "recogido").commit();
        Seguimiento s = start(null); // sticky restart
        assertTrue(s.active);
        assertEquals(6, s.trackingId);
        assertEquals("recogido", s.fase);
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        // In the recogido phase the card offers navigation to the destination.
        assertNotNull(overlay("Navegar al destino"));
    }

    @Test
    public void pararStopsAndRemovesNotificationAndOverlay() throws Exception {
        portal.openTrip(5);
        Seguimiento s = empezar(5);
        s.onStartCommand(action("parar").putExtra("id", 4), 0, 2);
        assertTrue("a stop for another trip is ignored", s.active);
        s.onStartCommand(action("parar").putExtra("id", 5), 0, 3);
        // Stopping finishes through asynchronous work, so the test waits for stopSelf before
        // checking the teardown.
        await(() -> shadowOf(s).isStoppedBySelf());
        assertFalse(s.active);
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // A null overlayView means the floating view was taken down.
        assertNull(s.globo.overlayView);
    }

    @Test
    public void overlayButtonsDoWhatTheySay() throws Exception {
        portal.openTrip(5);
        Seguimiento s = empezar(5);
        // The dial intent carries the phone number with its spaces removed: +34 600 12 34 56
        // becomes tel:+34600123456.
        overlay("Llamar a Ana Ruiz").performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+34600123456", dial.getDataString());

        // performClick alone leaves the card closed; only the dispatched touch from tap opens it.
        overlay("Ver u ocultar la tarjeta del servicio").performClick();
        assertFalse(s.globo.expanded);
        tap(overlay("Ver u ocultar la tarjeta del servicio"));
        assertTrue("a tap opens the card", s.globo.expanded);
        assertNotNull(overlay("Calle Mayor 1"));

        // Each action waits for the previous sync, so it goes out in a later batch.
        await(() -> !s.enviando);
        s.onStartCommand(action("marcar").putExtra("tipo", "llega_punto"), 0, 2);
        overlay("Abrir la app").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        await(() -> !s.enviando);
        overlay("Paciente recogido").performClick();
        assertEquals("recogido", s.fase);

        ((View) overlay("Navegar al destino").getParent()).performClick();
        // Clicking the label's parent row starts navigation to the destination coordinates
        // 40.1,-3.1 from TRIP.
        assertEquals("google.navigation:q=40.1,-3.1", shadowOf(app).getNextStartedActivity().getDataString());
        await(() -> !s.enviando);
        overlay("Terminar el servicio").performClick();
        await(() -> !s.enviando && portal.trip(5).toString().contains("terminado"));
        overlay("Ocultar").performClick();
        assertFalse(s.globo.expanded);
    }

    /**
     * Same fix, but with an explicit time, for backdated points.
     */
    private Location fix(double lat, long time) {
        Location l = fix(lat);
        l.setTime(time);
        return l;
    }

    /**
     * Waits out any sync in flight, asks for a new one with start id 9, then waits for until.
     */
    private void sync(Seguimiento s, BooleanSupplier until) throws Exception {
        await(() -> !s.enviando);
        s.onStartCommand(action("enviar"), 0, 9);
        await(until);
    }

    @Test
    public void portalFinishesTheTripWithSummaryUndoAndClose() throws Exception {
        // Undo window 3000 ms, no-show wait 2000 ms and no pickup position, so only the driver's
        // mark can set the arrival.
        portal.openTrip(5, null, 3000, 2000);
        Seguimiento s = empezar(5);
        // This backdated point at the pickup becomes the starting point of the on-board distance.
        s.onLocationChanged(fix(40.0, System.currentTimeMillis() - 30000)); // where the pickup is
        s.onStartCommand(action("marcar").putExtra("tipo", "llega_punto"), 0, 2);
        await(() -> !s.enviando && QueueDatabase.getInstance(app).count(5) == 0);
        assertEquals("conductor", s.enPuntoOrigen);
        // Before the 2000 ms wait has passed, the portal sends no no-show hour.
        assertEquals("", s.noPresentaDesde);
        // After 2 s the portal reports arrival plus wait as HH:mm, and the app's formatTime must
        // produce the same string.
        Thread.sleep(2000);
        sync(s, () -> !s.noPresentaDesde.isEmpty());
        assertEquals(Seguimiento.formatTime(s.enPuntoT + 2000), s.noPresentaDesde);
        overlay("Ocultar").performClick(); // the sheet is built anew when the driver opens it again
        tap(overlay("Ver u ocultar la tarjeta del servicio"));
        assertNotNull(overlay("No se presenta (desde las " + s.noPresentaDesde + ")"));

        overlay("Paciente recogido").performClick();
        s.onLocationChanged(fix(40.01, System.currentTimeMillis()));
        s.onStartCommand(action("marcar").putExtra("tipo", "terminado"), 0, 3);
        sync(s, () -> "terminado".equals(s.fase));
        // deshacerHasta is the end time plus the 3000 ms undo window, so subtracting 3000 gives
        // the end hour shown in the title.
        long fin = s.deshacerHasta - 3000;
        Notification done = posted("Servicio terminado · " + Seguimiento.formatTime(fin));
        assertNotNull(done);
        // The 0.01 degrees of latitude between the 40.0 and 40.01 fixes, about 1.1 km, is the
        // whole distance, written with a decimal comma. Waiting and travel each round to 0
        // minutes.
        assertEquals("1,1 km · 0 min de espera · 0 min de viaje", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Deshacer", done.actions[0].title.toString());
        assertTrue(done.getTimeoutAfter() > 0);
        assertNotNull(overlay("1,1 km"));

        // An undo inside the window sends the trip back to recogido and clears the summary.
        overlay("¿Aún no ha bajado? Deshacer").performClick();
        sync(s, () -> "recogido".equals(s.fase));
        assertNull(s.terminado);
        s.onStartCommand(action("marcar").putExtra("tipo", "terminado"), 0, 4);
        sync(s, () -> "terminado".equals(s.fase));
        // Sleeping 100 ms past the undo deadline makes the portal close the trip, so the next sync
        // gets 409 and tracking stops.
        Thread.sleep(Math.max(0, s.deshacerHasta - System.currentTimeMillis() + 100));
        sync(s, () -> shadowOf(s).isStoppedBySelf());
        assertFalse(s.active);
    }

    @Test
    public void aFixNearThePickupMarksTheArrivalByItself() throws Exception {
        // With the pickup at 40.0,-3.0, a fix at 40.0003 is about 33 m away. That is inside the
        // portal's 50 m automatic-arrival radius, and the card reports the rounded distance.
        portal.openTrip(5, new JSONObject().put("lat", 40.0).put("lon", -3.0), 3000, 60000);
        Seguimiento s = empezar(5);
        s.onLocationChanged(fix(40.0003));
        sync(s, () -> s.enPuntoT > 0);
        assertNotNull(overlay("Detectado solo, a 33 m del punto"));
    }
}
