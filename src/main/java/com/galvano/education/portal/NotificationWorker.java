package com.galvano.education.portal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

// =============================================================================
// NotificationWorker
//    Polls get_notifications.php using the session cookies saved in
//    SharedPreferences and shows any new notifications.
// =============================================================================

public class NotificationWorker extends Worker {

    private static final String TAG             = "NotificationWorker";
    private static final String PREFS_NAME      = "WebViewSession";
    private static final String KEY_WORKER_COOKIES   = "workerSessionCookies";
    /**
     * Epoch milliseconds of the last successful poll. A value of 0 means never, so the first poll
     * sends since=0.
     */
    private static final String KEY_LAST_WORKER_CHECK = "lastWorkerCheck";
    private static final String BASE_URL             = MainActivity.BASE_URL;

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context ctx = getApplicationContext();
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Read the saved session cookies
            String cookies = prefs.getString(KEY_WORKER_COOKIES, null);
            if (cookies == null || cookies.isEmpty()) {
                Log.d(TAG, "No saved session cookies — user not logged in, skipping");
                // Returns success rather than retry, so logged-out runs end quietly without
                // backoff.
                return Result.success();
            }

            long lastCheck = prefs.getLong(KEY_LAST_WORKER_CHECK, 0);
            Log.d(TAG, "Running — last check: " + lastCheck);

            // Build URL with since= param so the server only returns NEW notifications
            String url = BASE_URL + "/get_notifications.php?since=" + lastCheck;
            // The next poll starts from this request, so nothing created meanwhile is skipped
            long checkTime = System.currentTimeMillis();

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Pass the saved session cookies so the server recognises the user
            conn.setRequestProperty("Cookie", cookies);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "PortalApp/1.0 NotificationWorker");

            int responseCode = conn.getResponseCode();

            if (responseCode == 401 || responseCode == 403) {
                // Session has expired — clear the stored cookies so we stop polling
                Log.d(TAG, "Session expired (HTTP " + responseCode + ") — clearing worker cookies");
                // After this, every run stops at the cookie check until new cookies are saved.
                // onNewToken also posts without a Cookie header.
                prefs.edit().remove(KEY_WORKER_COOKIES).apply();
                conn.disconnect();
                return Result.success();
            }

            if (responseCode != 200) {
                Log.w(TAG, "Server returned HTTP " + responseCode + " — will retry next cycle");
                conn.disconnect();
                // The last check time is not advanced, so the retry asks for the same window.
                return Result.retry();
            }

            // Read JSON response
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            } finally {
                conn.disconnect();
            }

            // Malformed JSON throws here and ends in Result.retry().
            JSONObject json = new JSONObject(sb.toString().trim());

            if (!json.optBoolean("success", false)) {
                Log.d(TAG, "API success=false: " + json.optString("message"));
                // Returns without advancing the last check time.
                return Result.success();
            }

            JSONArray notifications = json.optJSONArray("notifications");
            if (notifications == null || notifications.length() == 0) {
                Log.d(TAG, "No new notifications this cycle");
                // Update check time so the next poll is accurate
                prefs.edit().putLong(KEY_LAST_WORKER_CHECK, checkTime).apply();
                return Result.success();
            }

            Log.d(TAG, "Received " + notifications.length() + " new notification(s)");

            NotificationHelper helper = new NotificationHelper(ctx);

            // Show a notification for each new item (up to 3 — avoids notification spam)
            int maxShow = Math.min(notifications.length(), 3);
            for (int i = 0; i < maxShow; i++) {
                JSONObject n        = notifications.getJSONObject(i);
                String title        = n.optString("title", "New Notification");
                String message      = n.optString("message", "");
                boolean isImportant = n.optBoolean("is_important", false);
                String type         = n.optString("notification_type", "general");

                // Prepend a warning marker for important notifications
                if (isImportant) title = "⚠️ " + title;

                // Truncate long messages so notification doesn't become unreadable
                if (message.length() > 150) message = message.substring(0, 150) + "…";

                // Add type emoji prefix to title for quick visual identification
                String prefix;
                switch (type) {
                    case "exam":    prefix = "📝 "; break;
                    case "payment": prefix = "💳 "; break;
                    case "material": prefix = "📚 "; break;
                    case "urgent":  prefix = "🚨 "; break;
                    default:        prefix = "📢 "; break;
                }

                // Every item opens the same notification page, not a page for that item.
                helper.showNotification(prefix + title, message,
                    BASE_URL + "/notification.php");

                // Small gap between multiple notifications so they don't all fire at once
                if (i < maxShow - 1 || notifications.length() > 3) {
                    // The gap also separates the millisecond-based notification IDs, so one item
                    // does not replace another, nor the summary the last item.
                    try { Thread.sleep(600); } catch (InterruptedException ignored) {}
                }
            }

            // If there are more than 3, show a summary notification
            if (notifications.length() > 3) {
                int extra = notifications.length() - 3;
                helper.showNotification(
                    "🔔 +" + extra + " more notification" + (extra > 1 ? "s" : ""),
                    "Tap to see all your notifications",
                    BASE_URL + "/notification.php");
            }

            // Save check time so next poll only gets notifications after this request
            prefs.edit().putLong(KEY_LAST_WORKER_CHECK, checkTime).apply();

            return Result.success();

        } catch (Exception e) {
            Log.e(TAG, "Worker exception: " + e.getMessage());
            // Any exception, including network and JSON errors, asks WorkManager to retry.
            return Result.retry();
        }
    }
}
