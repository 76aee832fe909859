/*
 * Checks what happens when connectivity changes. The connectivity helper flips the host's online
 * state and sends the broadcast the activity listens for. A page that is already loaded gets an
 * overlay injected by script, which is faded out and the page reloaded when the network returns.
 * With nothing loaded yet, going offline shows the cached page, and retry and swipe refresh keep
 * showing it.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    static final String BASE = MainActivity.BASE_URL;
    static final String PAGE = "<html><head><title>Dashboard</title></head><body>" + "d".repeat(600) + "</body></html>";

    /** The connectivity broadcast Android sends when the network comes or goes. */
    private static void connectivity(boolean online) {
        PortalHost.setOnline(online);
        PortalHost.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling lets the activity's receiver run before the caller checks scripts or pages.
        PortalHost.idle(10);
    }

    @Test
    public void loadedPageGetsTheOverlayThenReloadsWhenBackOnline() {
        MainActivity a = PortalHost.start();
        PortalHost.web(a).loadUrl(BASE + "/exams.php");
        PortalHost.client(a).onPageFinished(PortalHost.web(a), BASE + "/exams.php");
        PortalHost.web(a).loadUrl("about:blank");
        PortalHost.web(a).loadUrl(BASE + "/exams.php");

        connectivity(false);
        assertTrue(PortalHost.lastScript(a).contains("o.id = '_androidOfflineOverlay'"));

        connectivity(true);
        assertTrue(PortalHost.lastScript(a).contains("o.style.opacity = '0'"));
        // about:blank is loaded, so the URL seen after idling 700 can only come from the
        // activity's reconnect reload.
        PortalHost.web(a).loadUrl("about:blank");
        PortalHost.idle(700);
        assertEquals("📶 Connected — reloading...", ShadowToast.getTextOfLatestToast());
        assertEquals(BASE + "/exams.php", PortalHost.lastUrl(a));
    }

    @Test
    public void offlineBeforeALoadShowsTheCachedPageAndRetriesStayOnIt() {
        MainActivity a = PortalHost.start();
        PortalHost.cachePage(a, BASE + "/dashboard.php", PAGE);

        connectivity(false);
        assertEquals(PAGE, PortalHost.lastData(a));

        // Retrying while still offline only toasts.
        a.findViewById(R.id.offlineRetry).performClick();
        assertEquals("Still offline — check your connection", ShadowToast.getTextOfLatestToast());

        // The page is replaced with other data, so a swipe refresh that puts the cached page back
        // is visible.
        PortalHost.web(a).loadDataWithBaseURL(null, "other", "text/html", "UTF-8", null);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is read by reflection from SwipeRefreshLayout's private field
        // mListener and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(PAGE, PortalHost.lastData(a));
    }
}
