/*
 * Tests the NotificationWorker that polls get_notifications.php with the session cookies kept in
 * preferences, against the PortalServer that PortalHost starts, which records every request. Each
 * test seeds "workerSessionCookies", "lastWorkerCheck" and per-user notifications, runs the worker
 * through the synchronous WorkManager set up by boot, and then reads the run's state, the requests
 * made and the titles posted. The cases are the run enqueued at launch, missing cookies, an
 * expired session, and a server error followed by a 200 response.
 */
package com.galvano.education.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PolledNotificationsTest {
    private PortalServer portal;

    @Before
    public void setUp() {
        // Every test starts online with WorkManager and the server ready; the server is static in
        // PortalHost and shared by all tests.
        PortalHost.setOnline(true);
        PortalHost.boot();
        portal = PortalHost.portal();
    }

    private static List<String> titles() {
        NotificationManager nm = PortalHost.context().getSystemService(NotificationManager.class);
        return shadowOf(nm).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE)).collect(Collectors.toList());
    }

    /** Runs the worker once through WorkManager, as a periodic run would, and returns its state. */
    private static WorkInfo.State poll() throws Exception {
        // A one-time request runs the same worker as the periodic one, and its id lets the
        // resulting state be read; ENQUEUED means the worker asked to retry.
        OneTimeWorkRequest run = OneTimeWorkRequest.from(NotificationWorker.class);
        WorkManager.getInstance(PortalHost.context()).enqueue(run);
        PortalHost.idle(10);
        return WorkManager.getInstance(PortalHost.context()).getWorkInfoById(run.getId()).get().getState();
    }

    private long polls() {
        // Counts poll requests by prefix, so ones with a "?since=" query still match.
        return portal.requests().stream().filter(r -> r.startsWith("GET /get_notifications.php")).count();
    }

    @Test
    public void workerEnqueuedAtStartShowsNewNotifications() throws Exception {
        // Cara has five notifications and Dan one; launching enqueues the worker, which shows
        // Cara's first three, each titled with a mark for its type, plus one summary for the other
        // two.
        PortalHost.prefs().edit().putString("workerSessionCookies", portal.startSession("cara@school.test")).commit();
        portal.addNotification("cara@school.test", "Exam moved", "Room 4", true, "exam");
        portal.addNotification("cara@school.test", "Fees due", "y".repeat(200), false, "payment");
        portal.addNotification("cara@school.test", "New notes", "Chapter 2", false, "material");
        portal.addNotification("cara@school.test", "Closed today", "Snow", false, "urgent");
        portal.addNotification("cara@school.test", "Club", "Friday", false, "general");
        portal.addNotification("dan@school.test", "Not for Cara", "-", false, "general");

        PortalHost.launch();

        assertEquals(Set.of("📝 ⚠️ Exam moved", "💳 Fees due", "📚 New notes", "🔔 +2 more notifications"),
                new HashSet<>(titles()));
        NotificationManager nm = PortalHost.context().getSystemService(NotificationManager.class);
        // The 200-character body is cut to 150 characters followed by an ellipsis.
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(
                n -> ("y".repeat(150) + "…").equals(n.extras.getString(Notification.EXTRA_TEXT))));
        // The launch run stores lastWorkerCheck; the next poll sends it as since= and adds
        // nothing, so four notifications remain.
        long checked = PortalHost.prefs().getLong("lastWorkerCheck", 0);
        assertTrue(checked > 0);

        assertEquals(WorkInfo.State.SUCCEEDED, poll());
        assertTrue(portal.requests().contains("GET /get_notifications.php?since=" + checked));
        assertEquals(4, titles().size());
    }

    @Test
    public void noCookiesEndQuietlyWithoutARequest() throws Exception {
        long before = polls();
        // Without stored cookies the worker still succeeds but makes no request.
        assertEquals(WorkInfo.State.SUCCEEDED, poll());
        assertEquals(before, polls());
    }

    @Test
    public void expiredSessionClearsTheCookies() throws Exception {
        // A rejected session still ends SUCCEEDED, and the stored cookies are removed.
        PortalHost.prefs().edit().putString("workerSessionCookies", "PHPSESSID=expired").commit();
        assertEquals(WorkInfo.State.SUCCEEDED, poll());
        assertNull(PortalHost.prefs().getString("workerSessionCookies", null));
    }

    @Test
    public void serverErrorRetriesAndSuccessFalseShowsNothing() throws Exception {
        PortalHost.prefs().edit().putString("workerSessionCookies", portal.startSession("eve@school.test"))
                .putLong("lastWorkerCheck", 1234L).commit();
        portal.addNotification("eve@school.test", "Hidden", "-", false, "general");
        try {
            // The 500 response leaves the work ENQUEUED for a retry; the finally block resets the
            // status so the shared server isn't left altered if an assertion fails.
            portal.setStatus("/get_notifications.php", 500);
            assertEquals(WorkInfo.State.ENQUEUED, poll());
            portal.setStatus("/get_notifications.php", 200);
            assertEquals(WorkInfo.State.SUCCEEDED, poll());
        } finally {
            portal.setStatus("/get_notifications.php", 0);
        }
        // After the 200 run lastWorkerCheck stays 1234, nothing titled "Hidden" is posted and the
        // PHPSESSID cookie is kept.
        assertEquals(1234L, PortalHost.prefs().getLong("lastWorkerCheck", 0));
        assertFalse(titles().stream().anyMatch(t -> t.contains("Hidden")));
        assertEquals("PHPSESSID", PortalHost.prefs().getString("workerSessionCookies", "").split("=")[0]);
    }
}
