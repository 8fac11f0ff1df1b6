package com.jalvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import unnamed.HttpClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> launch(Intent extra) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extra != null) launcher.putExtras(extra);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void launcherStartLoadsThePortalWithTheSessionTokenAndNoOverlay() {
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
        main.onNewIntent(new Intent());
        assertEquals("https://portal.empresa.example/app/?v=3", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewBeforeLeaving() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity main = controller.get();
        ShadowWebView web = shadowOf(main.webView);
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
        controller.pause().stop().destroy();
        assertNull(MainActivity.activeInstance);
        assertFalse(main.backDispatcher.dispatch());
    }
}
