package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PageCacheTest {
    static final String BASE = MainActivity.BASE_URL;

    static File cacheFile(String name) {
        return new File(PortalHost.context().getFilesDir(), "page_cache/" + name);
    }

    @Test
    public void preloadFetchesOnlyPagesNotCachedWithinAnHour() {
        PortalHost.setOnline(true);
        PortalServer portal = PortalHost.portal();
        SharedPreferences.Editor ed = PortalHost.prefs().edit();
        for (String page : new String[]{"login.php", "dashboard.php", "materials.php", "video_tutorials.php",
                "profile.php", "index.php", "home.php", "courses.php", "assignments.php", "register.php",
                "forgot_password.php"}) {
            ed.putLong("cache_time__" + page + ".html", System.currentTimeMillis() - 30 * 60 * 1000);
        }
        ed.commit();
        MainActivity a = PortalHost.launch().get();
        WebView web = a.findViewById(R.id.webView);

        shadowOf(web).getWebViewClient().onPageFinished(web, BASE + "/login.php");
        PortalHost.idle(2100);

        assertTrue(PortalHost.await(() -> cacheFile("_exams.php.html").exists()));
        assertEquals(BASE + "/exams.php", PortalHost.prefs().getString("cache_url__exams.php.html", null));
        assertEquals("exams", PortalHost.prefs().getString("cache_title__exams.php.html", null));
        assertTrue(PortalHost.prefs().getLong("cache_time__exams.php.html", 0) > 0);
        assertFalse(portal.requests().contains("GET /dashboard.php"));
    }

    @Test
    public void cachedPageIsServedOnlineAtOnceThenRefreshedFromThePortal() throws Exception {
        PortalHost.setOnline(true);
        MainActivity a = PortalHost.launch().get();
        WebView web = a.findViewById(R.id.webView);
        MainActivity.WebAppInterface bridge =
                (MainActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("AndroidInterface");
        String old = "<html><head><title>Old profile</title></head><body>" + "x".repeat(600) + "</body></html>";
        bridge.savePageHtml(BASE + "/profile.php", old);
        assertTrue(PortalHost.await(() -> cacheFile("_profile.php.html").exists()));
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertEquals(old, new String(client.shouldInterceptRequest(web,
                PortalHost.request(BASE + "/profile.php", "GET")).getData().readAllBytes()));
        PortalHost.idle(2100);

        assertTrue(PortalHost.await(() -> "profile".equals(
                PortalHost.prefs().getString("cache_title__profile.php.html", null))));
        assertTrue(new String(Files.readAllBytes(cacheFile("_profile.php.html").toPath())).contains("<h1>profile</h1>"));
    }
}
