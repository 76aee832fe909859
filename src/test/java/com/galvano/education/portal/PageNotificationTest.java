/*
 * Drives MainActivity's page notifications and its notification-URL intents under Robolectric,
 * using PortalHost to launch the activity, reach its JavaScript bridge and read what the WebView
 * last loaded. Notifications posted through the bridge are read back from the shadow
 * NotificationManager, and the saved tap intent of one is launched again to see which page it
 * opens. The other tests deliver launch intents and new intents carrying a "notification_url"
 * extra, and check that only HTTPS addresses under BASE_URL are loaded: otherwise the login page
 * or the page already shown stays.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageNotificationTest {
    static final String NOTICE = MainActivity.BASE_URL + "/notification.php?id=7";

    /**
     * Builds the intent a notification tap delivers, an explicit MainActivity intent whose
     * "notification_url" extra names the page, and returns the activity once PortalHost.launch has
     * run its first load.
     */
    private static MainActivity launchWith(String url) {
        Intent tap = new Intent(PortalHost.context(), MainActivity.class).putExtra("notification_url", url);
        return PortalHost.launch(tap).get();
    }

    @Test
    public void pageNotificationsArePostedAndEachTapOpensItsOwnPage() throws Exception {
        MainActivity a = PortalHost.start();
        MainActivity.WebAppInterface bridge = PortalHost.bridge(a);

        // Two URL notifications and one plain one, with pauses between them; the check below
        // expects three separate notifications, not replacements.
        bridge.showNotificationWithUrl("Results", "Term results are out", null, NOTICE);
        PortalHost.idle(10);
        Thread.sleep(2);
        bridge.showNotificationWithUrl("Timetable", "New timetable", null, NOTICE.replace("id=7", "id=8"));
        PortalHost.idle(10);
        Thread.sleep(2);
        bridge.showNotification("Saved", "Your answers were saved", null);
        PortalHost.idle(10);

        List<Notification> n = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(3, n.size());
        Intent tap = null;
        // Every notification must be on "portal_notifications"; the tap intent of "Results" is
        // kept to show that its id=7 URL survives the id=8 post after it.
        for (Notification each : n) {
            assertEquals("portal_notifications", each.getChannelId());
            if ("Results".equals(each.extras.getString(Notification.EXTRA_TITLE))) {
                tap = shadowOf(each.contentIntent).getSavedIntent();
            }
        }

        assertEquals(NOTICE, PortalHost.lastUrl(launchWith(tap.getStringExtra("notification_url"))));
    }

    @Test
    public void onlyHttpsPortalUrlsAreOpened() {
        PortalHost.setOnline(true);
        assertEquals(MainActivity.BASE_URL + "/login.php", PortalHost.lastUrl(launchWith("https://elsewhere.example/phish.php")));
        assertEquals(MainActivity.BASE_URL + "/login.php",
                PortalHost.lastUrl(launchWith(MainActivity.BASE_URL.replace("https:", "http:") + "/notification.php")));
    }

    @Test
    public void runningAppOpensTheUrlOfANewIntent() {
        PortalHost.setOnline(true);
        ActivityController<MainActivity> c = PortalHost.launch();
        // With the activity already running, a new intent with a portal URL is loaded, while a
        // later one for another host leaves NOTICE as the last loaded URL.
        c.newIntent(new Intent().putExtra("notification_url", NOTICE));
        assertEquals(NOTICE, PortalHost.lastUrl(c.get()));
        c.newIntent(new Intent().putExtra("notification_url", "https://elsewhere.example/x.php"));
        assertEquals(NOTICE, PortalHost.lastUrl(c.get()));
    }
}
