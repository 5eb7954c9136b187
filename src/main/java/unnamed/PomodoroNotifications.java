/*
 * Creates the high-importance "pomodoro_alerts" channel for phase-end alerts, and a PendingIntent
 * that opens the app's launch activity from a notification.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public final class PomodoroNotifications {
    /**
     * The channel of the phase-end alert: high importance, so the alert sounds.
     */
    public static void createAlertsChannel(Context context, String name) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("pomodoro_alerts", name, NotificationManager.IMPORTANCE_HIGH));
    }

    public static PendingIntent openAppIntent(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls share one PendingIntent;
        // FLAG_IMMUTABLE stops the sender from filling in the launch intent.
        return PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
