/*
 * Starts MainActivity with the network reported online and prints whether the splash view is
 * visible and which URL the WebView last loaded. It asserts nothing, so it only reports the state
 * the app launches into.
 */
package com.galvano.education.portal;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: MainActivity on its host, Robolectric, and what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void start() {
        PortalHost.setOnline(true);
        MainActivity a = PortalHost.launch().get();
        System.out.println("Splash visible: " + (a.findViewById(R.id.splashScreen).getVisibility() == View.VISIBLE));
        System.out.println("WebView loads: " + shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
