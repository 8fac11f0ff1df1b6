package com.jalvoro.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.portal.PortalStandIn;

/**
 * The start: Robolectric plays the Android host. It starts the portal stand-in, launches
 * MainActivity from the manifest's launcher intent up to resumed and prints what it shows.
 * Not a test: it asserts nothing and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    public static void main(String[] args) throws Exception {
        PortalStandIn portal = PortalStandIn.start(0);
        System.setProperty("conductor.portal", portal.baseUrl());
        System.out.println("Portal stand-in at " + portal.baseUrl());
        new JUnitCore().run(Arranque.class);
        portal.stop();
        System.exit(0);
    }

    @Test
    public void arrancar() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowWebView web = org.robolectric.Shadows.shadowOf(main.webView);
        System.out.println("Activity: " + launcher.getComponent().getClassName() + " resumed");
        System.out.println("URL loaded: " + web.getLastLoadedUrl());
        System.out.println("Headers: " + web.getLastAdditionalHttpHeaders());
        System.out.println("Offline overlay shown: "
                + (main.offlineContainer.getVisibility() == View.VISIBLE));
    }
}
