package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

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
        WebView web = a.findViewById(R.id.webView);
        assertEquals(BASE + "/login.php", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void recentSessionIsRestoredWithCookies() {
        PortalHost.setOnline(true);
        PortalHost.context().getSharedPreferences("WebViewSession", Context.MODE_PRIVATE).edit()
                .putString("lastUrl", BASE + "/exams.php")
                .putString("sessionCookies", "PHPSESSID=abc")
                .putLong("lastActive", System.currentTimeMillis() - 10 * 60 * 1000)
                .commit();
        MainActivity a = PortalHost.launch().get();
        assertEquals(BASE + "/exams.php", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(BASE + "/exams.php").contains("PHPSESSID=abc"));
    }

    @Test
    public void offlineStartWithoutCacheShowsNoInternetPage() {
        PortalHost.setOnline(false);
        MainActivity a = PortalHost.launch().get();
        String html = shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("No Internet Connection"));
    }
}
