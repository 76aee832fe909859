/*
 * Checks the three ways the activity can start. A fresh start shows the splash and loads
 * login.php. A saved lastUrl with a recent lastActive reopens that page and restores the saved
 * cookie. An offline start with nothing cached shows the no-internet page.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String BASE = MainActivity.BASE_URL;

    @Test
    public void firstStartShowsSplashAndLoadsLogin() {
        MainActivity a = PortalHost.start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.splashScreen).getVisibility());
        assertEquals(BASE + "/login.php", PortalHost.lastUrl(a));
    }

    @Test
    public void recentSessionIsRestoredWithCookies() {
        PortalHost.setOnline(true);
        PortalHost.prefs().edit()
                .putString("lastUrl", BASE + "/exams.php")
                .putString("sessionCookies", "PHPSESSID=abc")
                .putLong("lastActive", System.currentTimeMillis() - 10 * 60 * 1000)
                .commit();
        MainActivity a = PortalHost.launch().get();
        assertEquals(BASE + "/exams.php", PortalHost.lastUrl(a));
        assertTrue(CookieManager.getInstance().getCookie(BASE + "/exams.php").contains("PHPSESSID=abc"));
    }

    @Test
    public void offlineStartWithoutCacheShowsNoInternetPage() {
        PortalHost.setOnline(false);
        MainActivity a = PortalHost.launch().get();
        assertTrue(PortalHost.lastData(a).contains("No Internet Connection"));
    }
}
