/*
 * Handles the phase-end alarm broadcast in a fixed order. It first puts back the interruption
 * filter that PomodoroService saved under filterBefore in the pomodoro preferences. It then sends
 * phaseEnded to PomodoroService.phaseListener. Only after that does it post the alert, so the
 * first two steps happen even when notifications are not permitted. The alert's title, text and
 * channel name come from the broadcast's extras.
 */
package app.melnotra.learn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import unnamed.NotificationBuilder;
import unnamed.NotificationPoster;
import unnamed.PermissionUtils;
import unnamed.PhaseListener;
import unnamed.PomodoroNotifications;

/**
 * Runs at the phase boundary: restores the do-not-disturb filter, tells a listening
 * timer that the phase ended and posts the end alert.
 */
public final class PomodoroAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("pomodoro", Context.MODE_PRIVATE);
        // Restore the do-not-disturb filter captured for the focus phase.
        if (prefs.contains("filterBefore")) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm.isNotificationPolicyAccessGranted())
                nm.setInterruptionFilter(prefs.getInt("filterBefore", NotificationManager.INTERRUPTION_FILTER_ALL));
            prefs.edit().remove("filterBefore").apply();
        }
        PhaseListener listener = PomodoroService.phaseListener;
        if (listener != null) listener.onEvent("phaseEnded");
        if (Build.VERSION.SDK_INT >= 33
                && PermissionUtils.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            return;
        String alertsName = intent.getStringExtra("alertsName");
        // A missing alertsName extra falls back to the channel name Pomodoro.
        PomodoroNotifications.createAlertsChannel(context, alertsName != null ? alertsName : "Pomodoro");
        NotificationPoster notifications = new NotificationPoster(context);
        NotificationBuilder b = new NotificationBuilder(context, "pomodoro_alerts");
        b.notification.icon = R.drawable.ic_stat_pomodoro;
        b.title = NotificationBuilder.toText(intent.getStringExtra("title"));
        b.text = NotificationBuilder.toText(intent.getStringExtra("text"));
        b.category = Notification.CATEGORY_ALARM;
        b.priority = Notification.PRIORITY_HIGH;
        b.notification.defaults = Notification.DEFAULT_ALL;
        b.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        b.addFlag(Notification.FLAG_AUTO_CANCEL);
        b.contentIntent = PomodoroNotifications.openAppIntent(context);
        // Id 4702 differs from the timer's 4701, so the alert shows alongside the ongoing timer
        // notification; auto-cancel removes it once tapped.
        notifications.post(4702, b.build());
    }
}
