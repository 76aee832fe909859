package com.galvano.education.portal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

/**
 * Helper class to create and manage notifications
 */
public class NotificationHelper {
    
    /**
     * A separate channel from the FCM service's "galvano_portal_channel", so each has its own
     * user settings in system preferences.
     */
    private static final String CHANNEL_ID = "portal_notifications";
    private static final String CHANNEL_NAME = "Portal Notifications";
    private static final String CHANNEL_DESC = "Notifications for educational portal updates";
    
    private final Context context;
    private final NotificationManager notificationManager;
    
    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every construction. Re-creating an existing channel is harmless and does not
        // reset what the user changed.
        createNotificationChannel();
    }
    
    /**
     * Create notification channel (required for Android O+)
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(CHANNEL_DESC);
        channel.enableLights(true);
        channel.setLightColor(Color.parseColor("#22C55E"));
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 500, 200, 500});
        
        notificationManager.createNotificationChannel(channel);
    }
    
    /**
     * Show a notification to the user
     * @param title Notification title
     * @param message Notification message
     */
    public void showNotification(String title, String message) {
        // A null URL means the tap intent carries no "notification_url" extra.
        showNotification(title, message, null);
    }
    
    /**
     * Show a notification to the user with optional deep link
     * @param title Notification title
     * @param message Notification message
     * @param deepLinkUrl Optional URL to open when notification is tapped
     */
    public void showNotification(String title, String message, String deepLinkUrl) {
        // Create intent to open the app
        Intent intent = new Intent(context, MainActivity.class);
        // Null or empty links add no extra, so MainActivity opens without a target page.
        if (deepLinkUrl != null && !deepLinkUrl.isEmpty()) {
            intent.putExtra("notification_url", deepLinkUrl);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        // A request code per notification (the low 32 bits of the millisecond clock, like the ID
        // below) gives each one its own PendingIntent, so a newer one leaves older extras alone.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            (int) System.currentTimeMillis(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_portal)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setColor(Color.parseColor("#22C55E"));
        
        // Add default notification sound
        Uri soundUri = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_NOTIFICATION
        );
        // Only used below Android 8.0; on newer releases the channel settings win.
        builder.setSound(soundUri);
        
        // Add vibration
        builder.setVibrate(new long[]{0, 500, 200, 500});
        
        // Show notification with unique ID
        int notificationId = (int) System.currentTimeMillis();
        // The ID is the low 32 bits of the millisecond clock. Calls made within the same
        // millisecond overwrite each other's notification.
        notificationManager.notify(notificationId, builder.build());
    }
}
