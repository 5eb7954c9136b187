/*
 * Drives the ongoing timer notification from a JSON timer state. A SHOW start carries the state,
 * and showTimer parses and stores it, creates the timer and alert channels, builds the
 * notification and puts the service in the foreground. It then arms or cancels the phase-end alarm
 * and switches the interruption filter. buildNotification turns the state into a segmented
 * progress bar, a countdown or the paused remaining time, and pause or resume, skip and stop
 * buttons. Button presses come back as BUTTON starts and go to the static phaseListener when one
 * is set; otherwise stop records stoppedOutside and calls CommonUtils.stopTimerService, and other
 * buttons launch the app.
 */
package app.melnotra.learn;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AlarmIntents;
import unnamed.ChannelFactory;
import unnamed.CommonUtils;
import unnamed.ForegroundStarter;
import unnamed.IntSpan;
import unnamed.IntSpanIterator;
import unnamed.IterableUtils;
import unnamed.NotificationBuilder;
import unnamed.PhaseListener;
import unnamed.PomodoroNotifications;
import unnamed.ProgressSegment;
import unnamed.SegmentedProgressStyle;

/**
 * Foreground service that shows the Pomodoro timer notification, schedules the
 * phase-end alarm and switches do-not-disturb for quiet phases.
 */
public final class PomodoroService extends Service {

    // Receives button presses and phase-end events while set.
    public static volatile PhaseListener phaseListener;
    // The live service instance.  Stored on create / cleared on destroy.
    public static volatile PomodoroService current;
    // While set, buttons other than stop open the app instead of reaching the service.
    public static volatile boolean timerRunning;
    // The last timer state passed to showTimer.
    public JSONObject timerState;

    /**
     * Actions understood by onStartCommand; BUTTON is also the action buttonIntent puts on each
     * button's intent.
     */
    static final String SHOW = "app.melnotra.learn.pomodoro.SHOW";
    static final String BUTTON = "app.melnotra.learn.pomodoro.BUTTON";

    // Builds a PendingIntent for one notification button.
    public final PendingIntent buttonIntent(String btn) {
        // While timerRunning is set, pause, resume and skip become plain open-app intents; stop
        // always reaches the service.
        if (timerRunning && !btn.equals("stop")) return PomodoroNotifications.openAppIntent(this);
        // The button intents differ only in an extra, which PendingIntent matching ignores, so
        // each uses its name's hash as request code; with one shared code, FLAG_UPDATE_CURRENT
        // would make every button carry the last name.
        return PendingIntent.getService(this, btn.hashCode(),
            new Intent(this, PomodoroService.class)
                .setAction(BUTTON).putExtra("button", btn),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Required keys are title, text, actions, cycle and elapsedMs, plus leftMs when endsAt is null
     * or absent; actions needs pause or resume, skip and stop. A missing key throws JSONException,
     * which is rethrown unchecked.
     */
    public final Notification buildNotification(JSONObject st) {
        try {
            Long endsAt = st.isNull("endsAt") ? null : st.getLong("endsAt"); // null while paused
            JSONObject actions = st.getJSONObject("actions");
            NotificationBuilder builder = new NotificationBuilder(this, "pomodoro_timer");
            Notification notification = builder.notification;
            notification.icon = R.drawable.ic_stat_pomodoro;
            builder.title = NotificationBuilder.toText(st.getString("title"));
            builder.text = NotificationBuilder.toText(st.getString("text"));
            builder.addFlag(Notification.FLAG_ONGOING_EVENT);
            // Silent plus alert-once keep a repost of this ongoing notification from making sound
            // again.
            builder.silent = true;
            builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
            builder.category = "stopwatch";
            builder.visibility = Notification.VISIBILITY_PUBLIC;
            builder.extras().putBoolean("android.requestPromotedOngoing", true);
            builder.contentIntent = PomodoroNotifications.openAppIntent(this);
            // One progress segment per phase of the cycle, sized by its length in seconds
            // and colored by whether it is a focus phase.
            JSONArray cyc = st.getJSONArray("cycle");
            IntSpan range = CommonUtils.until(0, cyc.length());
            ArrayList<ProgressSegment> segments = new ArrayList<>(IterableUtils.sizeOrDefault(range));
            IntSpanIterator it = range.iterator();
            // The range iterator is advanced by hand: the current value is taken, then the loop
            // stops after lastValue or moves on by stepSize, so each pass handles one phase index.
            while (it.hasMore) {
                int i = it.nextValue;
                if (i == it.lastValue) {
                    it.hasMore = false;
                } else {
                    it.nextValue = it.stepSize + i;
                }
                JSONObject p = cyc.getJSONObject(i);
                ProgressSegment seg = new ProgressSegment();
                // Seconds are truncated: 1500 ms gives length 1 and 999 ms gives 0, which the
                // filter below leaves out of the bar.
                seg.length = (int) (p.getLong("lengthMs") / 1000);
                seg.color = p.getString("phase").equals("focus") ? 0xFF273EB2 : 0xFFC44800;
                segments.add(seg);
            }
            SegmentedProgressStyle style = new SegmentedProgressStyle();
            style.segments = new ArrayList<>();
            style.points = new ArrayList<>();
            style.styledByProgress = true;
            for (ProgressSegment seg : segments) {
                if (seg.length > 0)
                    style.segments.add(seg);
            }
            // Progress is elapsed whole seconds, the same unit as the segment lengths.
            style.progress = (int) (st.getLong("elapsedMs") / 1000);
            builder.setStyle(style);
            // The countdown: a chronometer toward endsAt while running; while paused
            // render the static remaining time as text instead.
            if (endsAt != null) {
                builder.usesChronometer = true;
                builder.extras().putBoolean("android.chronometerCountDown", true);
                notification.when = endsAt;
                builder.showWhen = true;
                builder.addAction(0, buttonIntent("pause"), actions.getString("pause"));
            } else {
                builder.showWhen = false;
                // Rounds up so a partial second still shows: leftMs 61001 gives 62 s, shown as
                // 1:02, while 60000 gives exactly 1:00.
                long leftSeconds = (st.getLong("leftMs") + 999L) / 1000L;
                String remaining = builder.subText =
                    String.format("%d:%02d", leftSeconds / 60L, leftSeconds % 60L);
                if (Build.VERSION.SDK_INT >= 36) builder.extras().putString("android.shortCriticalText", remaining);

                builder.addAction(0, buttonIntent("resume"), actions.getString("resume"));
            }
            builder.addAction(0, buttonIntent("skip"), actions.getString("skip"));
            builder.addAction(0, buttonIntent("stop"), actions.getString("stop"));
            return builder.build();
        } catch (Throwable e) {
            // A checked JSONException leaves here unchecked and undeclared.
            throw sneakyThrow(e);
        }
    }

    public final void showTimer(String noticeJson) {
        try {
            // The parsed state is kept so MainActivity can rebuild the notification after a
            // permission grant.
            this.timerState = new JSONObject(noticeJson);
            var nm = getSystemService(NotificationManager.class);
            ChannelFactory.prepare();
            NotificationChannel channel = ChannelFactory.createTimerChannel(this.timerState.optString("timerName", "Pomodoro"));
            ChannelFactory.configure(channel);
            nm.createNotificationChannel(channel);
            PomodoroNotifications.createAlertsChannel(this, this.timerState.optString("alertsName", "Pomodoro"));
            var notification = buildNotification(this.timerState);
            int serviceType = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    : 0;
            if (Build.VERSION.SDK_INT >= 34) {
                ForegroundStarter.startApi34(this, notification, serviceType);
            } else if (Build.VERSION.SDK_INT >= 29) {
                ForegroundStarter.startApi29(this, notification, serviceType);
            } else startForeground(4701, notification);
            // A null endsAt means paused, so the pending phase-end alarm is cancelled and no end
            // alert fires while paused.
            if (this.timerState.isNull("endsAt")) getSystemService(AlarmManager.class)
                .cancel(AlarmIntents.phaseEnd(this, null));
            else {
                var alarms = getSystemService(AlarmManager.class);
                long at = this.timerState.getLong("endsAt");
                var pi = AlarmIntents.phaseEnd(this, this.timerState);
                // Android 12+ (API 31+): fall back to an inexact alarm when exact alarms are not allowed.
                if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) alarms
                    .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
            // Quiet mode: switch do-not-disturb to priority only, otherwise restore the earlier filter.
            if (this.timerState.optBoolean("quiet")) {
                // Without policy access, quiet mode changes nothing and saves no filter.
                if (nm.isNotificationPolicyAccessGranted()) {
                    SharedPreferences prefs = getSharedPreferences("pomodoro", MODE_PRIVATE);
                    // Keep the original filter across phases so exit restores the true prior value.
                    if (!prefs.contains("filterBefore"))
                        prefs.edit().putInt("filterBefore", nm.getCurrentInterruptionFilter()).apply();
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                }
            } else {
                SharedPreferences prefs = getSharedPreferences("pomodoro", MODE_PRIVATE);
                if (prefs.contains("filterBefore")) {
                    // Restore the filter from before quiet mode when policy access is granted.
                    if (nm.isNotificationPolicyAccessGranted())
                        nm.setInterruptionFilter(prefs.getInt("filterBefore", NotificationManager.INTERRUPTION_FILTER_ALL));
                    // The key is removed even without policy access, as in PomodoroAlarmReceiver,
                    // so a later quiet phase captures a fresh filter.
                    prefs.edit().remove("filterBefore").apply();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Binding is not supported.
     */
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy; MainActivity reads it to repost the notification.
        current = this;
    }

    @Override
    public void onDestroy() {
        current = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent == null ? null : intent.getAction();
        // A start without an intent or an action is ignored.
        if (action == null) return START_NOT_STICKY;
        switch (action) {
            case SHOW -> {
                var content = intent.getStringExtra("notice");
                // A SHOW start without a notice extra changes nothing.
                if (content != null) showTimer(content);
            }
            case BUTTON -> {
                String button = intent.getStringExtra("button");
                if (button == null) break;
                // Listener attached: hand off the action, nothing else to do
                PhaseListener listener = phaseListener;
                // With a listener attached, every button, stop included, goes to it and the
                // service does nothing else itself.
                if (listener != null) { listener.onEvent(button); break; }
                if (button.equals("stop")) {
                    // No listener to react; record the stop in prefs
                    getSharedPreferences("pomodoro", MODE_PRIVATE).edit()
                        .putBoolean("stoppedOutside", true).apply();
                    CommonUtils.stopTimerService(this);
                    break;
                }
                // Non-stop button with no listener: open the app
                var launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // If the package has no launch intent, nothing opens.
                if (launch != null) { startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            }
        }
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        return START_NOT_STICKY;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, and the cast is erased, so the
        // original throwable, checked or not, propagates unchanged; the RuntimeException return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
