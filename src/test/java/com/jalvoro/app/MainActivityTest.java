/*
 * Launches MainActivity in Robolectric through the package's launcher intent and inspects its
 * WebView through ShadowWebView: the start URL and token header, deep-link resolution in
 * resolveStartUrl and onNewIntent, back navigation, the offline overlay and retry, the JavaScript
 * bridges against a PortalStandIn server, and how the splash is drawn. launch merges optional
 * extras into the launcher intent and runs setup, so each test begins with a resumed activity.
 */
package com.jalvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import stubs.portal.PortalStandIn;
import unnamed.HttpClient;
import unnamed.NativeAppInterface;
import unnamed.SplashView;
import unnamed.WebAppBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> launch(Intent extra) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Extras are added to the launcher intent rather than replacing it, so its component and
        // action stay those the package manager returned.
        if (extra != null) launcher.putExtras(extra);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * Minimal request for calling the WebViewClient directly: only the URL and the main-frame flag
     * vary; it always reports a GET with a gesture, no redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launcherStartLoadsThePortalWithTheSessionTokenAndNoOverlay() {
        // A token saved before launch must appear as the X-RA-App-Token header on the first load
        // of the default portal home.
        HttpClient.saveToken(RuntimeEnvironment.getApplication(), "sesion-9");
        MainActivity main = launch(null).get();
        ShadowWebView web = shadowOf(main.webView);
        assertEquals("https://portal.empresa.example/app/", web.getLastLoadedUrl());
        assertEquals("sesion-9", web.getLastAdditionalHttpHeaders().get("X-RA-App-Token"));
        assertEquals(View.GONE, main.offlineContainer.getVisibility());
        assertTrue(MainActivity.resumed);
    }

    @Test
    public void deepLinksKeepAllowedUrlsAndMountLooseQueriesOnTheHome() {
        MainActivity main = launch(new Intent().putExtra("url", "/app?pant=mapa")).get();
        assertEquals("https://portal.empresa.example/app/?pant=mapa",
                shadowOf(main.webView).getLastLoadedUrl());
        assertEquals("https://portal.empresa.example/app/",
                MainActivity.resolveStartUrl(new Intent().putExtra("url", "https://otro.example/app/")));
        assertEquals("https://portal.empresa.example/app/?v=2", MainActivity.resolveStartUrl(
                new Intent().putExtra("url", "https://portal.empresa.example/app/?v=2")));
        // A new intent pointing at the home keeps the current page.
        main.onNewIntent(new Intent().putExtra("url", "https://portal.empresa.example/app/?v=3"));
        assertEquals("https://portal.empresa.example/app/?v=3", shadowOf(main.webView).getLastLoadedUrl());
        // An intent without a url leaves the last loaded URL at ?v=3.
        main.onNewIntent(new Intent());
        assertEquals("https://portal.empresa.example/app/?v=3", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewBeforeLeaving() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity main = controller.get();
        ShadowWebView web = shadowOf(main.webView);
        // With canGoBack true, back calls goBack once and the activity stays; once false, back
        // calls nothing more and finishes the activity.
        web.setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(main.isFinishing());
        web.setCanGoBack(false);
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(main.isFinishing());
    }

    @Test
    public void destroyedActivityNoLongerTakesBackOrEvents() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity main = controller.get();
        // After destroy the static activeInstance is null and the back dispatcher reports that
        // nothing handled the event.
        controller.pause().stop().destroy();
        assertNull(MainActivity.activeInstance);
        assertFalse(main.backDispatcher.dispatch());
    }

    @Test
    public void failedMainFrameShowsOfflineAndRetryReloads() {
        MainActivity main = launch(null).get();
        ShadowWebView web = shadowOf(main.webView);
        WebViewClient client = web.getWebViewClient();
        // The error argument is null in both calls; a subresource error leaves the overlay hidden,
        // while a main-frame error shows it.
        client.onReceivedError(main.webView, request("https://portal.empresa.example/app/logo.png", false), null);
        assertEquals("a failed image leaves the page", View.GONE, main.offlineContainer.getVisibility());
        client.onReceivedError(main.webView, request("https://portal.empresa.example/app/", true), null);
        assertEquals(View.VISIBLE, main.offlineContainer.getVisibility());
        // Retry hides the overlay and reloads the WebView exactly once.
        main.retryButton.performClick();
        assertEquals(View.GONE, main.offlineContainer.getVisibility());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void pageHandsTheTokenAndLogoutEndsTheSessionAtThePortal() throws Exception {
        // Setting conductor.portal also changes the start page; the finally block stops the server
        // and clears the property, because the other tests expect the default portal home.
        PortalStandIn portal = PortalStandIn.start(0);
        System.setProperty("conductor.portal", portal.baseUrl());
        try {
            MainActivity main = launch(null).get();
            ShadowWebView web = shadowOf(main.webView);
            NativeAppInterface raApp = (NativeAppInterface) web.getJavascriptInterface("RAApp");
            // currentUrl is set by hand to play the page's origin: setToken from another host is
            // ignored, while from the start page it is stored.
            main.currentUrl = "https://otro.example/app/";
            raApp.setToken("ajeno");
            assertFalse("another site can't hand a token", raApp.hasToken());
            assertEquals("the start page is the stand-in's", portal.baseUrl(), web.getLastLoadedUrl());
            main.currentUrl = web.getLastLoadedUrl();
            raApp.setToken("sesion-7");
            assertTrue(raApp.hasToken());
            // The TxofiNativo bridge reports an inactive service in its JSON status.
            assertTrue(((WebAppBridge) web.getJavascriptInterface("TxofiNativo")).estadoServicio()
                    .contains("\"activo\":false"));
            // Navigating to ?p=salir is intercepted. The loop then idles the main looper for about
            // five seconds at most until the saved token is gone; afterwards the portal must hold
            // one app_salir request and the WebView must be back on the start page.
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(main.webView,
                    request(portal.baseUrl() + "?p=salir", true)));
            for (int i = 0; i < 500 && HttpClient.readToken(main) != null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNull(HttpClient.readToken(main));
            assertEquals(1, portal.received().size());
            assertTrue(portal.received().get(0).startsWith("app_salir"));
            assertEquals(portal.baseUrl(), web.getLastLoadedUrl());
        } finally {
            portal.stop();
            System.clearProperty("conductor.portal");
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splashKeepsItsWhiteTextsReadableInTheLightTheme() {
        SplashView splash = launch(null).get().splashView;
        // at 100, 700 and 2000 ms: before, during and after the 520 ms step
        for (long ms : new long[] {100, 600, 1300}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            // Each pass draws the splash into a bitmap and reads the pixel at the horizontal
            // centre, one third down; its luminance must stay under 0.2, a dark backdrop for the
            // white texts.
            Bitmap shot = Bitmap.createBitmap(splash.getWidth(), splash.getHeight(), Bitmap.Config.ARGB_8888);
            splash.draw(new Canvas(shot));
            float behindTexts = Color.luminance(shot.getPixel(splash.getWidth() / 2, splash.getHeight() / 3));
            assertTrue("backdrop: " + behindTexts, behindTexts < 0.2f);
        }
        // The wordmark must fit on one line, and its text area (width minus both total paddings)
        // must equal the text's desired width rounded up.
        TextView wordmark = (TextView) splash.brand.getChildAt(0);
        assertEquals(1, wordmark.getLineCount());
        assertEquals((int) Math.ceil(Layout.getDesiredWidth(wordmark.getText(), wordmark.getPaint())),
                wordmark.getWidth() - wordmark.getTotalPaddingLeft() - wordmark.getTotalPaddingRight());
    }
}
