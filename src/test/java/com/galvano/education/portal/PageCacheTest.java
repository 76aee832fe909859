/*
 * Checks the on-disk page cache. Each cached file is named from the URL path, with cache_time,
 * cache_url and cache_title preference keys per file. Tests cover the preload after login, serving
 * a cached page at once and then refreshing it from PortalServer, and the offline banner with the
 * save time. They also cover refusing colliding or expired entries, bypassing the cache for
 * changed pages, and trimming the files when they pass 50 MB. Background writes are waited for
 * with PortalHost.await.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PageCacheTest {
    static final String BASE = MainActivity.BASE_URL;

    @Test
    public void preloadFetchesOnlyPagesNotCachedWithinAnHour() {
        PortalHost.setOnline(true);
        PortalServer portal = PortalHost.portal();
        SharedPreferences.Editor ed = PortalHost.prefs().edit();
        for (String page : new String[]{"login.php", "dashboard.php", "materials.php", "video_tutorials.php",
                "profile.php", "index.php", "home.php", "courses.php", "assignments.php", "register.php",
                "forgot_password.php"}) {
            // Thirty minutes ago counts as cached within the hour, so these eleven pages are
            // skipped and exams.php, which is not listed, gets fetched.
            ed.putLong("cache_time__" + page + ".html", System.currentTimeMillis() - 30 * 60 * 1000);
        }
        ed.commit();
        MainActivity a = PortalHost.launch().get();
        WebView web = a.findViewById(R.id.webView);

        shadowOf(web).getWebViewClient().onPageFinished(web, BASE + "/login.php");
        // Idling 2100 covers the delay before the preload starts once login.php has finished.
        PortalHost.idle(2100);

        assertTrue(PortalHost.await(() -> PortalHost.cacheFile("_exams.php.html").exists()));
        assertEquals(BASE + "/exams.php", PortalHost.prefs().getString("cache_url__exams.php.html", null));
        // The stored title is the fetched page's own, here exams from the portal server.
        assertEquals("exams", PortalHost.prefs().getString("cache_title__exams.php.html", null));
        assertTrue(PortalHost.prefs().getLong("cache_time__exams.php.html", 0) > 0);
        // The server's request log shows that dashboard.php, cached thirty minutes earlier, was
        // not fetched again.
        assertFalse(portal.requests().contains("GET /dashboard.php"));
    }

    @Test
    public void cachedPageIsServedOnlineAtOnceThenRefreshedFromThePortal() throws Exception {
        MainActivity a = PortalHost.start();
        WebView web = a.findViewById(R.id.webView);
        MainActivity.WebAppInterface bridge =
                PortalHost.bridge(a);
        String old = "<html><head><title>Old profile</title></head><body>" + "x".repeat(600) + "</body></html>";
        bridge.savePageHtml(BASE + "/profile.php", old);
        assertTrue(PortalHost.await(() -> PortalHost.cacheFile("_profile.php.html").exists()));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // shouldInterceptRequest answers with the old copy at once. The refresh follows in the
        // background and replaces both the file and its title.
        assertEquals(old, new String(client.shouldInterceptRequest(web,
                PortalHost.request(BASE + "/profile.php", "GET")).getData().readAllBytes()));
        PortalHost.idle(2100);

        assertTrue(PortalHost.await(() -> "profile".equals(
                PortalHost.prefs().getString("cache_title__profile.php.html", null))));
        // The refreshed file holds the portal server's page, whose heading is the page name.
        assertTrue(new String(Files.readAllBytes(PortalHost.cacheFile("_profile.php.html").toPath())).contains("<h1>profile</h1>"));
    }

    static final String PAGE = "<html><head><title>Exams</title></head><body>" + "e".repeat(600) + "</body></html>";

    private static byte[] served(MainActivity a, String url) throws Exception {
        WebResourceResponse r = PortalHost.client(a).shouldInterceptRequest(PortalHost.web(a), PortalHost.request(url, "GET"));
        // A null response means the WebView loads the URL itself.
        return r == null ? null : r.getData().readAllBytes();
    }

    @Test
    public void offlineTheCachedPageIsServedWithTheBannerOfItsTime() throws Exception {
        MainActivity a = PortalHost.start();
        PortalHost.cachePage(a, BASE + "/exams.php", PAGE);
        long saved = PortalHost.prefs().getLong("cache_time__exams.php.html", 0);
        PortalHost.setOnline(false);

        assertEquals(PAGE, new String(served(a, BASE + "/exams.php")));
        PortalHost.idle(10);

        TextView banner = a.findViewById(R.id.offlineBannerText);
        // The banner formats the saved cache_time with the pattern MMM d, h:mm a in the default
        // locale.
        assertEquals("📱 OFFLINE MODE — Showing "
                + new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(new Date(saved)), banner.getText());
        assertEquals(View.VISIBLE, a.findViewById(R.id.offlineBanner).getVisibility());
    }

    @Test
    public void collidingAndExpiredEntriesAreNotServed() throws Exception {
        MainActivity a = PortalHost.start();
        PortalHost.cachePage(a, BASE + "/x/dashboard.php", PAGE);
        // A page cached for /x/dashboard.php must not be served for /x_dashboard.php, and no file
        // named for the latter may exist.
        assertNull(served(a, BASE + "/x_dashboard.php"));
        assertFalse(PortalHost.cacheFile("_x_dashboard.php.html").exists());

        PortalHost.cachePage(a, BASE + "/exams.php", PAGE);
        // Eight days old is past expiry. Offline, the expired entry is answered with an empty body
        // rather than null.
        PortalHost.prefs().edit().putLong("cache_time__exams.php.html",
                System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        PortalHost.setOnline(false);
        assertEquals(0, served(a, BASE + "/exams.php").length);
    }

    @Test
    public void changedPagesAreFetchedFreshNotFromCache() throws Exception {
        MainActivity a = PortalHost.start();
        String[] pages = {"exams.php", "materials.php", "profile.php", "courses.php"};
        for (String page : pages) PortalHost.cachePage(a, BASE + "/" + page, PAGE);
        assertEquals(PAGE, new String(served(a, BASE + "/courses.php")));

        // POST requests are never answered from the cache.
        assertNull(PortalHost.client(a).shouldInterceptRequest(PortalHost.web(a),
                PortalHost.request(BASE + "/exams.php", "POST")));
        // After a POST to exams.php, a GET of it is not served from cache either.
        assertNull(served(a, BASE + "/exams.php"));
        // markPageDirty ignores the query: dirtying materials.php?tab=2 bypasses the cache for
        // materials.php.
        PortalHost.bridge(a).markPageDirty(BASE + "/materials.php?tab=2");
        assertNull(served(a, BASE + "/materials.php"));
        PortalHost.bridge(a).forceLoadFresh(BASE + "/profile.php");
        PortalHost.idle(10);
        assertEquals(BASE + "/profile.php", PortalHost.lastUrl(a));
        assertNull(served(a, BASE + "/profile.php"));
        // A success query parameter also bypasses the cache.
        assertNull(served(a, BASE + "/courses.php?success=1"));

        // Once a page finishes loading, courses.php is served from cache again, until hardReload
        // stops that.
        PortalHost.client(a).onPageFinished(PortalHost.web(a), BASE + "/profile.php");
        assertEquals(PAGE, new String(served(a, BASE + "/courses.php")));
        PortalHost.bridge(a).hardReload();
        PortalHost.idle(10);
        assertNull(served(a, BASE + "/courses.php"));
    }

    @Test
    public void over50MbTheExpiredFilesAreDroppedAtStart() throws Exception {
        File dir = PortalHost.cacheFile("");
        dir.mkdirs();
        try (RandomAccessFile old = new RandomAccessFile(PortalHost.cacheFile("_old.php.html"), "rw")) {
            // A 51 MB file pushes the total past 50 MB, so startup trims it. Only the file whose
            // time is eight days old goes; the fresh exams page stays.
            old.setLength(51L * 1024 * 1024);
        }
        Files.write(PortalHost.cacheFile("_exams.php.html").toPath(), PAGE.getBytes());
        long now = System.currentTimeMillis();
        PortalHost.prefs().edit().putLong("cache_time__old.php.html", now - 8L * 24 * 60 * 60 * 1000)
                .putLong("cache_time__exams.php.html", now).commit();
        PortalHost.start();
        assertTrue(PortalHost.await(() -> !PortalHost.cacheFile("_old.php.html").exists()));
        assertTrue(PortalHost.cacheFile("_exams.php.html").exists());
    }
}
