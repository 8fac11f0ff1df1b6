/*
 * Exercises PermisosActivity, a permission walkthrough whose step is chosen by the que extra,
 * inside Robolectric. Each test opens a step, finds its texts in the window, clicks a button, and
 * then plays the system by answering the recorded permission request or returning from the
 * recorded settings screen. The helpers share one pattern: click a labelled TextView, read what
 * the shadow activity recorded, feed a result back. A completed step must finish with RESULT_OK;
 * refusals must loop back to a screen or end with RESULT_CANCELED.
 */
package com.jalvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermisosActivityTest {
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";

    /**
     * The same Application whose permissions and shadow state the tests set.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private PermisosActivity open(String que) {
        Intent i = new Intent(app, PermisosActivity.class);
        // A null que leaves the extra out, as the nameless walkthrough tests need.
        if (que != null) i.putExtra("que", que);
        return Robolectric.buildActivity(PermisosActivity.class, i).setup().get();
    }

    /**
     * Depth-first search returning the first TextView whose text matches exactly, or null.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Fails the test, naming the label, when the text is not on screen.
     */
    private static TextView shown(Activity a, String text) {
        TextView t = find(a.getWindow().getDecorView(), text);
        assertNotNull("no «" + text + "» on screen", t);
        return t;
    }

    /** Clicks the button and answers the permission request it makes, granting the given ones. */
    private static String[] answerRequest(Activity a, String button, String... granted) {
        shown(a, button).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertNotNull("no permission request", req);
        // One result per requested permission: granted if listed, denied otherwise; with FINE
        // granted and a request for [FINE], res is [PERMISSION_GRANTED], and with nothing listed
        // every entry is denied.
        int[] res = new int[req.requestedPermissions.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = Arrays.asList(granted).contains(req.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The granted permissions are also granted on the shadow application before the callback,
        // so a permission check made inside onRequestPermissionsResult agrees with the result
        // array.
        shadowOf(a.getApplication()).grantPermissions(granted);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, res);
        // Returned so tests can check which permission the button asked for first.
        return req.requestedPermissions;
    }

    /** Clicks the button, checks the settings screen it opens, and comes back from it. */
    private static void throughSettings(Activity a, String button, String action, boolean withPackage) {
        shown(a, button).performClick();
        // The settings screen must have been started for a result; after its action and, when
        // withPackage, its package:<name> data are checked, it is answered with RESULT_CANCELED
        // whatever state the test set up.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("no settings screen opened", started);
        assertEquals(action, started.intent.getAction());
        if (withPackage) {
            assertEquals("package:" + a.getPackageName(), String.valueOf(started.intent.getData()));
        }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    /**
     * A finished step is expected to leave RESULT_OK as its result.
     */
    private static void assertFinishedOk(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void locationGrantedFinishesTheStep() {
        PermisosActivity a = open("ubicacion");
        shown(a, "Activa tu ubicación");
        // Granting FINE in answer to «Permitir la ubicación» ends the step; the first permission
        // asked must be FINE.
        String[] asked = answerRequest(a, "Permitir la ubicación", FINE);
        assertEquals(FINE, asked[0]);
        assertFinishedOk(a);
    }

    @Test
    public void locationRefusedShowsTheStepAgainThenSendsToSettings() {
        PermisosActivity a = open("ubicacion");
        // Android still explains after the first «No»: the same screen comes back.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        // No permissions listed, so every requested permission is denied.
        answerRequest(a, "Permitir la ubicación");
        assertFalse(a.isFinishing());
        shown(a, "Activa tu ubicación");
        // After the second «No» Android stops asking: the settings screen is shown instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, false);
        answerRequest(a, "Permitir la ubicación");
        assertFalse(a.isFinishing());
        shown(a, "Actívala en los ajustes");
        // Opens the app details screen for this package and comes back with location still not
        // granted.
        throughSettings(a, "Abrir los ajustes", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true);
        // Still refused in the settings: the same screen, and «Ahora no» leaves without location.
        shown(a, "Actívala en los ajustes");
        shown(a, "Ahora no").performClick();
        assertTrue(a.isFinishing());
        // Leaving without location ends with RESULT_CANCELED, unlike a completed step.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void notificationsGrantedFinishTheStep() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notifications are off when the step opens, so «Activa los avisos» shows, and turned on
        // before answering, so the state is enabled by the time the result arrives.
        shadowOf(nm).setNotificationsEnabled(false);
        PermisosActivity a = open("avisos");
        shown(a, "Activa los avisos");
        shadowOf(nm).setNotificationsEnabled(true);
        String[] asked = answerRequest(a, "Permitir los avisos", "android.permission.POST_NOTIFICATIONS");
        assertEquals("android.permission.POST_NOTIFICATIONS", asked[0]);
        assertFinishedOk(a);
    }

    @Test
    public void eachSettingsStepOpensItsScreenAndFinishesOnReturn() {
        shadowOf(app).grantPermissions(FINE);
        PowerManager pm = app.getSystemService(PowerManager.class);
        // Each row holds que, title, button label, the expected settings action, and a Runnable
        // that sets the state the user would leave behind in settings; it runs before the screen
        // returns.
        Object[][] steps = {
            {"segundo_plano", "Que no se corte con la pantalla apagada", "Abrir los ajustes",
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                (Runnable) () -> shadowOf(app).grantPermissions("android.permission.ACCESS_BACKGROUND_LOCATION")},
            {"burbuja", "La burbuja encima del navegador", "Activar la burbuja",
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, (Runnable) () -> ShadowSettings.setCanDrawOverlays(true)},
            // Not allowed on return: an optional step is passed over and the walkthrough ends.
            {"pantalla_completa", "Los avisos urgentes, a pantalla completa", "Abrir los ajustes",
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, (Runnable) () -> { }},
            {"bateria", "Quita el ahorro de batería", "Quitar el ahorro de batería",
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                (Runnable) () -> shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true)},
        };
        // Per row: open the step, check its title, apply the row's state, go through its settings
        // screen for this package, and expect RESULT_OK.
        for (Object[] step : steps) {
            PermisosActivity a = open((String) step[0]);
            shown(a, (String) step[1]);
            ((Runnable) step[4]).run();
            throughSettings(a, (String) step[2], (String) step[3], true);
            assertFinishedOk(a);
        }
        // A double tap opens the page twice; the second return comes after the walkthrough ended.
        PermisosActivity twice = open("pantalla_completa");
        // Two clicks queue two settings launches: throughSettings consumes and answers the first,
        // and the second is answered next.
        shown(twice, "Abrir los ajustes").performClick();
        throughSettings(twice, "Abrir los ajustes", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, true);
        shadowOf(twice).receiveResult(shadowOf(twice).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertFinishedOk(twice);
    }

    @Test
    public void walkthroughWithoutANameNeverAsksForBattery() {
        // With both location permissions and overlay drawing granted, pending must be exactly
        // [pantalla_completa], with no bateria entry.
        shadowOf(app).grantPermissions(FINE, "android.permission.ACCESS_BACKGROUND_LOCATION");
        ShadowSettings.setCanDrawOverlays(true);
        PermisosActivity todo = open(null);
        assertEquals(Arrays.asList("pantalla_completa"), todo.pending);
    }

    /** Content is laid inside the system bars (not the keyboard); bar icons follow the night mode. */
    @Test
    public void contentSitsInsideTheBarsWhoseIconsFollowTheNightMode() {
        PermisosActivity a = open("burbuja");
        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Status bar 50 at the top, navigation bar 30 at the bottom, and a visible 300 keyboard;
        // the root's padding must take 50 and 30, not 300, at the bottom.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 50, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 30))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), true)
                .build());
        assertEquals(50, root.getPaddingTop());
        assertEquals(30, root.getPaddingBottom());
        // The mask of both light-bar flags: both must be set in the default configuration, and
        // neither in an activity opened after the +night qualifier is added.
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        assertEquals(light, a.getWindow().getInsetsController().getSystemBarsAppearance() & light);
        RuntimeEnvironment.setQualifiers("+night");
        PermisosActivity night = open("burbuja");
        assertEquals(0, night.getWindow().getInsetsController().getSystemBarsAppearance() & light);
    }

    @Test
    public void unknownQueFinishesAtOnceWithoutAScreen() {
        // An unknown que finishes with RESULT_OK and never shows the settings button.
        PermisosActivity a = open("otra_cosa");
        assertFinishedOk(a);
        assertNull(find(a.getWindow().getDecorView(), "Abrir los ajustes"));
    }

    @Test
    public void skippingAnOptionalStepShowsTheNextOne() {
        // Location fully granted and notifications off, so the nameless walkthrough opens on the
        // overlay step, and skipping it leads to the notifications step described as «Paso 4 de
        // 4».
        shadowOf(app).grantPermissions(FINE, "android.permission.ACCESS_BACKGROUND_LOCATION");
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Frames run only as the test moves the clock, so the rings' pulse can be watched.
        ShadowChoreographer.setPaused(true);
        // The controller is kept so the activity can be destroyed later in the test.
        ActivityController<PermisosActivity> c = Robolectric.buildActivity(PermisosActivity.class,
                new Intent(app, PermisosActivity.class)).setup();
        PermisosActivity a = c.get();
        shown(a, "La burbuja encima del navegador");
        // pulsingRing itself runs the clock 300 ms, so each call also moves the animations
        // forward.
        View ring = pulsingRing(a.getWindow().getDecorView());
        shown(a, "Ahora no (opcional)").performClick();
        assertFalse(a.isFinishing());
        shown(a, "Activa los avisos");
        assertNotNull(findByDescription(a.getWindow().getDecorView(), "Paso 4 de 4"));
        // The replaced screen's rings stop pulsing, and so do the last screen's once destroyed.
        View last = pulsingRing(a.getWindow().getDecorView());
        c.destroy();
        // Both alphas are recorded after destroy and must be unchanged 300 ms later.
        float alpha = ring.getAlpha(), lastAlpha = last.getAlpha();
        frames(300);
        assertEquals(alpha, ring.getAlpha(), 0f);
        assertEquals(lastAlpha, last.getAlpha(), 0f);
        // A double tap on the last step's «Ahora no»: the second tap finds the walkthrough ended.
        PermisosActivity one = open("burbuja");
        // The TextView is looked up once, so both clicks go to the same view object.
        TextView skip = shown(one, "Ahora no (opcional)");
        skip.performClick();
        skip.performClick();
        assertFinishedOk(one);
    }

    /** Moves the clock one 16 ms frame at a time. */
    private static void frames(int ms) {
        // t runs 0, 16, …, 288, so frames(300) idles 19 frames, 304 ms in all.
        for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** The first plain view whose alpha changes as the clock runs 300 ms: a pulsing ring. */
    private static View pulsingRing(View root) {
        // Breadth-first flattening: the list grows while it is walked, so each ViewGroup's
        // children are appended and visited later; alphas are then snapshotted in the same order.
        List<View> views = new ArrayList<>(Arrays.asList(root));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        List<Float> alphas = new ArrayList<>();
        for (View v : views) alphas.add(v.getAlpha());
        frames(300);
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // Only views whose class is exactly View count, so animated TextViews or layouts are
            // passed over; the stored Float is unboxed, so values are compared.
            if (v.getClass() == View.class && v.getAlpha() != alphas.get(i)) return v;
        }
        throw new AssertionError("no pulsing ring");
    }

    private static View findByDescription(View v, String d) {
        // String.valueOf turns a missing description into the text "null" before the comparison.
        if (d.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findByDescription(((ViewGroup) v).getChildAt(i), d);
                if (f != null) return f;
            }
        }
        return null;
    }
}
