/*
 * Feeds MyFirebaseMessagingService three messages directly and checks the notifications it posts,
 * found by title in the shadow NotificationManager. A data message with title, message, url and
 * type becomes a notification on "galvano_portal_channel" whose tap opens its URL.
 * Notification-only messages open BASE_URL + "/notification.php", and an empty title and body fall
 * back to default wording.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private static Notification posted(String title) {
        return shadowOf(PortalHost.context().getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }

    private static RemoteMessage notificationOnly(String title, String body) {
        // Builds the message from a raw bundle holding only notification fields, title and body,
        // so it carries no data keys.
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", title);
        b.putString("gcm.n.body", body);
        return new RemoteMessage(b);
    }

    @Test
    public void pushMessagesBecomeNotificationsThatOpenTheirPage() throws Exception {
        PortalHost.boot();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // The "payment" type prefixes the title with its mark, and the tap intent keeps the given
        // payments.php URL.
        service.onMessageReceived(new RemoteMessage.Builder("portal@fcm.googleapis.com")
                .addData("title", "Fees due").addData("message", "Pay by Friday")
                .addData("url", MainActivity.BASE_URL + "/payments.php").addData("type", "payment").build());
        // Pauses between messages; three separate notifications are expected below.
        Thread.sleep(2);
        service.onMessageReceived(notificationOnly("Timetable", "New timetable posted"));
        Thread.sleep(2);
        // An empty title and body become "📢 Campus Portal" and "You have a new notification."
        service.onMessageReceived(notificationOnly("", ""));

        Notification fees = posted("💳 Fees due");
        assertEquals("galvano_portal_channel", fees.getChannelId());
        assertEquals("Pay by Friday", fees.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.BASE_URL + "/payments.php",
                shadowOf(fees.contentIntent).getSavedIntent().getStringExtra("notification_url"));
        assertEquals(MainActivity.BASE_URL + "/notification.php",
                shadowOf(posted("📢 Timetable").contentIntent).getSavedIntent().getStringExtra("notification_url"));
        assertEquals("You have a new notification.",
                posted("📢 Campus Portal").extras.getString(Notification.EXTRA_TEXT));
    }
}
