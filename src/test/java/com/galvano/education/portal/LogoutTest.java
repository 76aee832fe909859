/*
 * Checks that both ways to log out, the bridge's completeLogout and a navigation to logout.php,
 * end in the same state. signedIn builds a session with four cached pages, a cookie, an FCM token,
 * a biometric enrollment and a saved lastUrl. assertLoggedOut then expects the cookie, lastUrl and
 * dashboard cache to be gone. The token, the enrollment and the cached login, register and
 * forgot_password pages must survive, and login.php must be loaded.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    static final String BASE = MainActivity.BASE_URL;
    static final String PAGE = "<html><head><title>Page</title></head><body>" + "p".repeat(600) + "</body></html>";

    /** A signed-in session with cached pages, an FCM token and a biometric enrollment. */
    private static MainActivity signedIn() {
        MainActivity a = PortalHost.start();
        for (String page : new String[]{"login.php", "register.php", "forgot_password.php", "dashboard.php"}) {
            PortalHost.cachePage(a, BASE + "/" + page, PAGE);
        }
        CookieManager.getInstance().setCookie(BASE, "PHPSESSID=s1");
        PortalHost.prefs().edit().putString("fcm_token", "tok").putBoolean("biometric_enabled", true)
                .putString("saved_username", "ana@school.test").putString("bio_enc_password", "ZW5j")
                .putString("bio_enc_iv", "aXY=").putString("lastUrl", BASE + "/dashboard.php").commit();
        return a;
    }

    private static void assertLoggedOut(MainActivity a) {
        assertNull(CookieManager.getInstance().getCookie(BASE));
        assertNull(PortalHost.prefs().getString("lastUrl", null));
        assertEquals("tok", PortalHost.prefs().getString("fcm_token", null));
        assertTrue(PortalHost.prefs().getBoolean("biometric_enabled", false));
        assertEquals("ZW5j", PortalHost.prefs().getString("bio_enc_password", null));
        // Cache files are named with an underscore, the page and .html, and the time key adds
        // cache_time_ in front. dashboard.php therefore gives _dashboard.php.html and
        // cache_time__dashboard.php.html.
        assertFalse(PortalHost.cacheFile("_dashboard.php.html").exists());
        for (String page : new String[]{"login.php", "register.php", "forgot_password.php"}) {
            assertTrue(page, PortalHost.cacheFile("_" + page + ".html").exists());
            assertTrue(page, PortalHost.prefs().getLong("cache_time__" + page + ".html", 0) > 0);
        }
        assertTrue(shadowOf(PortalHost.web(a)).wasClearCacheCalled());
        assertEquals("✓  You have been logged out successfully", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Logout also posts a notification titled Logged Out, checked as the first one recorded.
        assertEquals("Logged Out", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(BASE + "/login.php", PortalHost.lastUrl(a));
    }

    @Test
    public void logoutLinkClearsThePrivateSession() {
        MainActivity a = signedIn();
        PortalHost.bridge(a).completeLogout();
        PortalHost.idle(10);
        assertLoggedOut(a);
    }

    @Test
    public void logoutUrlClearsThePrivateSession() {
        MainActivity a = signedIn();
        // The logout URL is intercepted and handled by the activity, so the WebView never loads
        // it.
        assertTrue(PortalHost.client(a).shouldOverrideUrlLoading(PortalHost.web(a),
                PortalHost.request(BASE + "/logout.php", "GET")));
        PortalHost.idle(10);
        assertLoggedOut(a);
    }
}
