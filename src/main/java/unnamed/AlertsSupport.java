package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The notification channel of the trip service and its foreground notification.
 */
public final class AlertsSupport {
    private static final String CHANNEL_ID = "edu_alerts";

    public AlertsSupport(int marker) {
    }

    /**
     * Creates the channel that the service posts to. Creating it again changes nothing.
     */
    public static void setUp(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "EDU", NotificationManager.IMPORTANCE_LOW);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * An ongoing notification with text as its title, as startForeground needs.
     */
    public static Notification buildNotification(Context context, String text) {
        return new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(text)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }
}
