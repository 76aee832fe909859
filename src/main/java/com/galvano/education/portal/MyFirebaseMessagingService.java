/*
 * Turns incoming push messages into system notifications and reports new push tokens to the portal
 * server. onMessageReceived takes the title, body, URL and type from the data payload, falls back
 * to the notification payload and then to fixed defaults, adds a type emoji, and passes the result
 * to showNotification. Tapping the notification opens MainActivity with the URL in
 * "notification_url". onNewToken saves the token in the "WebViewSession" preferences and posts it
 * through the static sendTokenToServer, which runs the request on its own thread.
 */
package com.galvano.education.portal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * MyFirebaseMessagingService
 *
 * Receives FCM push notifications and shows them as system notifications.
 *
 * Features over simple display:
 *  - Android 8.0+ notification channel with high importance, LED, vibration
 *  - Unique request code per PendingIntent so multiple notifications each open correctly
 *  - Auto-registers FCM token with server on new token refresh
 *  - Handles both data-only and notification+data payloads
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG        = "FCMService";
    private static final String BASE_URL   = MainActivity.BASE_URL;
    /**
     * The same preferences file that NotificationWorker reads "workerSessionCookies" from, so
     * onNewToken sees the cookies saved for the worker.
     */
    private static final String PREFS_NAME = "WebViewSession";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM message received from: " + remoteMessage.getFrom());

        String title = "";
        String body  = "";
        // These defaults apply to notification-only messages, because only the data payload can
        // change url and type.
        String url   = BASE_URL + "/notification.php";
        String type  = "general";

        // ── Data payload (full control) ────────────────────────────────────
        if (!remoteMessage.getData().isEmpty()) {
            Map<String, String> data = remoteMessage.getData();
            // getOrDefault uses the default only when a key is absent. A key that is present but
            // empty yields "", which the fallback and default steps below then replace.
            title = data.getOrDefault("title",   "");
            body  = data.getOrDefault("message", "");
            url   = data.getOrDefault("url",     BASE_URL + "/notification.php");
            type  = data.getOrDefault("type",    "general");
            Log.d(TAG, "Data payload — title: " + title + ", type: " + type);
        }

        // ── Fallback to notification payload ──────────────────────────────
        if (title.isEmpty() && remoteMessage.getNotification() != null) {
            RemoteMessage.Notification n = remoteMessage.getNotification();
            title = n.getTitle() != null ? n.getTitle() : "New Notification";
            body  = n.getBody()  != null ? n.getBody()  : "";
        }

        // ── Defaults ──────────────────────────────────────────────────────
        if (title.isEmpty()) title = "Campus Portal";
        if (body.isEmpty())  body  = "You have a new notification.";

        // ── Prepend type emoji to title for quick visual ID ───────────────
        String displayTitle;
        // For example, type "exam" with title "Results" shows "📝 Results". Unknown types,
        // including "general", get the 📢 prefix.
        switch (type) {
            case "payment":  displayTitle = "💳 " + title; break;
            case "exam":     displayTitle = "📝 " + title; break;
            case "material": displayTitle = "📚 " + title; break;
            case "urgent":   displayTitle = "🚨 " + title; break;
            default:         displayTitle = "📢 " + title; break;
        }

        showNotification(displayTitle, body, url);
    }

    // ─────────────────────────────────────────────────────────────────────
    // SHOW NOTIFICATION
    // ─────────────────────────────────────────────────────────────────────
    private void showNotification(String title, String body, String url) {

        // ── Tap intent ─────────────────────────────────────────────────────
        // Opens MainActivity with the target page in "notification_url"
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("notification_url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The request code is the millisecond clock truncated to int. Distinct codes give each
        // notification its own PendingIntent, so FLAG_UPDATE_CURRENT cannot overwrite the URL
        // extra of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            (int) System.currentTimeMillis(), // unique RC per notification
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Sound, vibration, lights and priority on the builder take effect only below Android 8.0.
        // From 8.0 on, the channel created below controls them.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, "galvano_portal_channel")
            .setSmallIcon(R.drawable.ic_stat_portal)
            .setContentTitle(title)
            .setContentText(body)
            // Big text expands so the full body is visible without tapping
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setColor(Color.parseColor("#003366"))
            .setSound(soundUri)
            .setVibrate(new long[]{0, 500, 200, 500})
            .setLights(Color.parseColor("#003366"), 1000, 500);

        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // ── Android 8.0+ channel ───────────────────────────────────────────
        // Without a channel Android silently drops the notification
        NotificationChannel channel = new NotificationChannel(
                "galvano_portal_channel",
                "Portal Notifications",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Exam alerts, announcements and updates");
        channel.enableLights(true);
        channel.setLightColor(Color.parseColor("#003366"));
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 500, 200, 500});
        // This call runs for every message. Creating a channel that already exists under the same
        // ID does not reset settings the user has changed.
        notificationManager.createNotificationChannel(channel);

        // ── Unique ID — each notification is separate ──────────────────────
        int notificationId = (int) System.currentTimeMillis();
        notificationManager.notify(notificationId, builder.build());

        Log.d(TAG, "Notification displayed: " + title);
    }

    // ─────────────────────────────────────────────────────────────────────
    // FCM TOKEN REFRESH — fires when the device token is rotated
    // ─────────────────────────────────────────────────────────────────────
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "New FCM token received");

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The token is stored under "fcm_token" before the post, so it is kept even if the request
        // fails.
        prefs.edit().putString("fcm_token", token).apply();

        // Register the new token with the server so push keeps working
        String sessionCookies = prefs.getString("workerSessionCookies", null);
        sendTokenToServer(token, sessionCookies);
    }

    // ─────────────────────────────────────────────────────────────────────
    // SEND TOKEN TO SERVER
    // Posts the token on a background thread, with the session cookies
    // when available
    // ─────────────────────────────────────────────────────────────────────
    static void sendTokenToServer(String token, String sessionCookies) {
        // A null or empty token returns at once, without starting a thread.
        if (token == null || token.isEmpty()) return;

        new Thread(() -> {
            try {
                // Builds a form-encoded body. For example, the token "a:b" becomes
                // "fcm_token=a%3Ab".
                String encoded = "fcm_token=" + URLEncoder.encode(token, "UTF-8");

                HttpURLConnection conn = (HttpURLConnection)
                        new URL(BASE_URL + "/save_fcm_token.php").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", "PortalApp/1.0");
                if (sessionCookies != null && !sessionCookies.isEmpty()) {
                    conn.setRequestProperty("Cookie", sessionCookies);
                }

                // Writing to the output stream is what turns this into a POST with a body, which
                // is why setDoOutput(true) must come first.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(encoded.getBytes(StandardCharsets.UTF_8));
                }

                // getResponseCode sends the request and waits up to the timeouts. The status is
                // only logged, the response body is never read, and no status causes a retry.
                int code = conn.getResponseCode();
                Log.d(TAG, "Token sent to server — HTTP " + code);
                conn.disconnect();

            } catch (Exception e) {
                // Any network or encoding failure is logged and dropped. The thread then ends, and
                // nothing re-sends the token until the next token refresh.
                Log.w(TAG, "Failed to send token to server: " + e.getMessage());
            }
        }).start();
    }
}
