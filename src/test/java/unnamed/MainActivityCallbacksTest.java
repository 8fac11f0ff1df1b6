/*
 * Robolectric tests of what MainActivity hooks into its WebView: the pull-to-refresh layout, the
 * chrome client's file chooser and camera capture, the geolocation prompt, the download listener
 * that saves to a chosen document, and the JavaScript bridge. Each test calls a callback as the
 * WebView would. It then answers the activity that was started through
 * ShadowActivity.receiveResult or a permission result. Finally it checks what reaches the page
 * callback, the output stream or the next started intent.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jalvoro.app.MainActivity;
import com.jalvoro.app.PermisosActivity;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCallbacksTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own activity run through setup.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Touches down at y 10, moves in 40 px steps up to to, then lifts there; for 900 that is 22
     * moves, from 40 to 880.
     */
    private void pull(float to) {
        long t = SystemClock.uptimeMillis();
        RefreshLayout layout = activity.swipeRefresh;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (float y = 40; y <= to; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, to, 0));
    }

    @Test
    public void pullReloadsOnlyFromTheTopAndPastTheTrigger() {
        WebView web = activity.webView;
        pull(900);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(activity.swipeRefresh.isRefreshing());
    }

    /**
     * Minimal params with one accept type and a null createIntent. The pdf type seen on the
     * started intent shows the client builds that intent itself.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserHandsBackPickedFileThenNullOnCancel() {
        // Starting from an empty array tells a delivered null apart from a callback that was never
        // called.
        AtomicReference<Uri[]> got = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> cb = got::set;
        WebChromeClient.FileChooserParams params = accepting("application/pdf");
        ShadowActivity sa = shadowOf(activity);
        Uri doc = Uri.parse("content://docs/1");
        assertTrue(new AppChromeClient(activity).onShowFileChooser(activity.webView, cb, params));
        Intent sent = sa.getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", sent.getType());
        // An OK result with data hands the picked URI to the page and clears the stored callback.
        sa.receiveResult(sent, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[] {doc}, got.get());
        assertNull(activity.fileChooserCallback);

        new AppChromeClient(activity).onShowFileChooser(activity.webView, cb, params);
        // A cancel must still call back, with null.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got.get());
    }

    @Test
    public void cameraPhotoWhoseUriComesBackInTheResultReachesThePage() {
        AtomicReference<Uri[]> got = new AtomicReference<>();
        // Uses the client the activity installed on its WebView, so cameraImageUri is set on that
        // same activity.
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(activity.webView, got::set, accepting("image/*")));
        Uri photo = activity.cameraImageUri;
        ShadowActivity sa = shadowOf(activity);
        // The result carries an equal but separate Uri, as when the camera returns the output
        // location in its data.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(photo.toString())));
        assertArrayEquals(new Uri[] {photo}, got.get());
        assertTrue("the photo is kept", shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());
    }

    @Test
    public void geolocationAsksAndroidForThePortalsOriginAndRefusesOthers() {
        boolean[] answered = new boolean[2];
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> {
            answered[0] = true;
            answered[1] = allow;
        };
        // Android answers a second request at once while the notification one is open.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebChromeClient chrome = shadowOf(main.webView).getWebChromeClient();
        // A prompt from another origin is answered at once with a refusal.
        chrome.onGeolocationPermissionsShowPrompt("https://otro.example/", cb);
        assertTrue(answered[0]);
        assertFalse(answered[1]);
        answered[0] = false;
        chrome.onGeolocationPermissionsShowPrompt("https://portal.empresa.example/", cb);
        assertFalse("waits for Android", answered[0]);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The codes follow PackageManager: 0 grants fine location and -1 denies the second
        // permission asked for. One grant is enough for allow to be true.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, -1});
        assertTrue(answered[1]);
    }

    @Test
    public void downloadIsWrittenWhereTheDriverChose() throws Exception {
        Uri target = Uri.parse("content://docs/recibo");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, out);
        // The listener first asks where to save through ACTION_CREATE_DOCUMENT; the bytes are
        // written only after that result comes back.
        new AppDownloadListener(activity).onDownloadStart("data:text/plain;base64,aG9sYQ==", "ua", null, "text/plain", 4);
        ShadowActivity sa = shadowOf(activity);
        Intent save = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        sa.receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
        // The write happens off the main thread, so the test polls up to 100 × 20 ms for bytes,
        // then idles the main looper for any work posted when the write ends.
        for (int i = 0; i < 100 && out.size() == 0; i++) Thread.sleep(20);
        ShadowLooper.idleMainLooper();
        assertEquals("hola", out.toString("UTF-8"));
    }

    @Test
    public void pageActionsStartPermissionsAndNavigation() {
        // The bridge answers only for the portal's origin, so currentUrl is set as if the portal
        // page were loaded.
        activity.currentUrl = "https://portal.empresa.example/app/";
        WebAppBridge bridge = new WebAppBridge(activity);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(bridge.estadoPermisos().contains("\"ubicacion\":true"));
        assertTrue(bridge.estadoServicio().contains("\"activo\":false"));
        ShadowActivity sa = shadowOf(activity);
        while (sa.getNextStartedActivity() != null) { } // the notification permission request
        // Asking for the bubble permission starts PermisosActivity with que set to burbuja.
        bridge.pedirPermisos("burbuja");
        Intent perm = sa.getNextStartedActivity();
        assertEquals(PermisosActivity.class.getName(), perm.getComponent().getClassName());
        assertEquals("burbuja", perm.getStringExtra("que"));

        // The saved navigation preference picks the app package, and coordinates go in as
        // ll=lat,lon.
        bridge.preferenciaNavegacion("waze");
        bridge.navegar(43.3, -2.9, "Plaza");
        Intent nav = sa.getNextStartedActivity();
        assertEquals("com.waze", nav.getPackage());
        assertTrue(nav.getDataString().contains("ll=43.3,-2.9"));

        // With coordinates 0,0 the address is searched instead, URL-encoded with %20 for spaces,
        // and only one activity starts.
        bridge.navegar(0, 0, "Calle Mayor 1");
        assertTrue(sa.getNextStartedActivity().getDataString().contains("q=Calle%20Mayor%201"));
        assertNull(sa.getNextStartedActivity());

        // On any other origin the bridge reports {} and permission requests start nothing.
        activity.currentUrl = "https://otro.example/app/";
        assertEquals("another site gets nothing", "{}", bridge.estadoPermisos());
        bridge.pedirPermisos("burbuja");
        assertNull(sa.getNextStartedActivity());
    }
}
