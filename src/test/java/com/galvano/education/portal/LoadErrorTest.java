/*
 * Checks how page load failures are handled. HTTP errors show a generated error page. Connection
 * errors and timeouts are retried three times before the error page appears. The error page's
 * buttons call back into the bridge. A retry is told apart from the blank page loaded in between
 * by lastUrl returning to the failed URL.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoadErrorTest {
    static final String URL = MainActivity.BASE_URL + "/exams.php";

    @Test
    public void httpErrorsShowTheErrorPageWithFriendlyText() {
        MainActivity a = PortalHost.start();
        // Each case is the status code, the expected heading and the expected message. All three
        // pages must also offer the reload and exit-and-clear buttons.
        String[][] cases = {{"404", "Page Not Found", "Page not found (404)."},
                {"401", "Session Expired", "Session expired (401) — please log in again."},
                {"500", "Server Error", "Server error (500) — try again shortly."}};
        for (String[] c : cases) {
            PortalHost.client(a).onReceivedHttpError(PortalHost.web(a), PortalHost.request(URL, "GET"),
                    new WebResourceResponse("text/html", "UTF-8", Integer.parseInt(c[0]), "Error", null, null));
            PortalHost.idle(10);
            String page = PortalHost.lastData(a);
            assertTrue(page, page.contains("<h2>" + c[1] + "</h2>") && page.contains(c[2]));
            assertTrue(page.contains("AndroidInterface.reloadWebsite()") && page.contains("AndroidInterface.exitAndClearCache()"));
        }
    }

    @Test
    public void networkErrorIsRetriedThenShown() {
        MainActivity a = PortalHost.start();
        WebResourceError refused = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Loading about:blank first means the later lastUrl check can only pass if the retry
            // loaded the URL again.
            PortalHost.web(a).loadUrl("about:blank");
            PortalHost.client(a).onReceivedError(PortalHost.web(a), PortalHost.request(URL, "GET"), refused);
            // Idling 1600 covers the delay before each retry. The fourth error, with retries used
            // up, shows the page after only 10.
            PortalHost.idle(1600);
            assertEquals(URL, PortalHost.lastUrl(a));
        }
        PortalHost.client(a).onReceivedError(PortalHost.web(a), PortalHost.request(URL, "GET"), refused);
        PortalHost.idle(10);
        assertTrue(PortalHost.lastData(a).contains("Could not connect to server."));
    }

    @Test
    public void timeoutIsRetriedThenShown() {
        MainActivity a = PortalHost.start();
        for (int attempt = 1; attempt <= 3; attempt++) {
            PortalHost.client(a).onPageStarted(PortalHost.web(a), URL, null);
            // Idling 15000 reaches the load timeout. The toast counts attempts out of 3 and names
            // the network type the shadow reports.
            PortalHost.idle(15000);
            assertEquals("Slow connection (WiFi / 5G), retrying (" + attempt + "/3)", ShadowToast.getTextOfLatestToast());
            PortalHost.web(a).loadUrl("about:blank");
            // The extra 1500 lets the retry reload the URL.
            PortalHost.idle(1500);
            assertEquals(URL, PortalHost.lastUrl(a));
        }
        PortalHost.client(a).onPageStarted(PortalHost.web(a), URL, null);
        // A fourth timeout shows the Timed Out page instead of retrying.
        PortalHost.idle(15000);
        String page = PortalHost.lastData(a);
        assertTrue(page.contains("<h2>Timed Out</h2>") && page.contains("Connection timed out. Network: WiFi / 5G"));
    }

    @Test
    public void errorPageRetryReloadsAndExitAndClearWipesAndCloses() {
        MainActivity a = PortalHost.start();
        PortalHost.client(a).onPageStarted(PortalHost.web(a), URL, null);
        PortalHost.client(a).onReceivedHttpError(PortalHost.web(a), PortalHost.request(URL, "GET"),
                new WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null));
        PortalHost.web(a).loadUrl("about:blank");

        // reloadWebsite returns to the URL that failed, not to the blank page loaded after it.
        PortalHost.bridge(a).reloadWebsite();
        PortalHost.idle(10);
        assertEquals(URL, PortalHost.lastUrl(a));

        // A page is cached first, so an empty cache directory afterwards shows that
        // exitAndClearCache removed it.
        PortalHost.cachePage(a, URL, "<html><title>t</title>" + "x".repeat(600) + "</html>");
        PortalHost.bridge(a).exitAndClearCache();
        PortalHost.idle(10);
        // Exiting also finishes the activity and clears the WebView's own cache.
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(PortalHost.web(a)).wasClearCacheCalled());
        assertEquals(0, new java.io.File(a.getFilesDir(), "page_cache").list().length);
    }
}
