/*
 * Robolectric tests of the push-token path. A token given to MyFirebaseMessagingService.onNewToken
 * must be kept in preferences under fcm_token and reach the portal for the session's user. A
 * stored token must be posted only once per session while MainActivity's WebView client finishes
 * several portal pages. PortalServer's tokenOf and requests() show what the app actually sent.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    /**
     * Counts exact matches only: PortalServer logs a query string after the path, so a token post
     * carrying one would not be counted.
     */
    private static long tokenPosts(PortalServer portal) {
        return portal.requests().stream().filter(r -> r.equals("POST /save_fcm_token.php")).count();
    }

    @Test
    public void newTokenIsStoredAndSentWithTheSessionCookie() {
        PortalHost.boot();
        PortalServer portal = PortalHost.portal();
        // The portal ties a token to a user only through a PHPSESSID session, and a post without
        // one gets 401, so tokenOf would stay null.
        PortalHost.prefs().edit().putString("workerSessionCookies", portal.startSession("ana@school.test")).commit();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onNewToken("token-ana-1");

        assertEquals("token-ana-1", PortalHost.prefs().getString("fcm_token", null));
        assertTrue(PortalHost.await(() -> "token-ana-1".equals(portal.tokenOf("ana@school.test"))));
    }

    @Test
    public void firstPortalPageOfASessionSendsTheStoredTokenOnce() throws Exception {
        PortalHost.setOnline(true);
        PortalServer portal = PortalHost.portal();
        PortalHost.prefs().edit().putString("fcm_token", "token-ben-1").commit();
        MainActivity a = PortalHost.launch().get();
        WebView web = a.findViewById(R.id.webView);
        CookieManager.getInstance().setCookie(MainActivity.BASE_URL, portal.startSession("ben@school.test"));
        // This baseline keeps posts made during launch out of the count.
        long before = tokenPosts(portal);

        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.BASE_URL + "/login.php");
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.BASE_URL + "/dashboard.php");
        assertTrue(PortalHost.await(() -> "token-ben-1".equals(portal.tokenOf("ben@school.test"))));
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.BASE_URL + "/exams.php");
        // Gives a late duplicate post time to arrive before counting.
        PortalHost.idle(10);
        Thread.sleep(700);

        assertEquals(1, tokenPosts(portal) - before);
    }
}
