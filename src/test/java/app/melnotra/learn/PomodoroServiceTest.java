/*
 * Robolectric tests of how PomodoroService handles SHOW notices and button intents, plus static
 * helpers the other test classes import. notice builds a notice shaped like PomodoroTimer's, and
 * start delivers intents to one ServiceController. timer replays every started-service intent
 * through it before reading notification 4701. Checks cover the countdown notification and exact
 * alarm, the paused display, the inexact fallback, the quiet-phase interruption filter with its
 * save and restore, and buttons reaching the listener or falling back when none is registered.
 */
package app.melnotra.learn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PomodoroServiceTest {
    /**
     * A fixed end far in the future, so neither the alarm nor the countdown can run out during a
     * test.
     */
    static final long ENDS_AT = 4_000_000_000_000L;
    /**
     * Static so the static helpers share it; start makes a new controller only while
     * PomodoroService.current is null.
     */
    static ServiceController<PomodoroService> service;
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    @Before
    public void reset() {
        clear();
    }

    /** Static state outlives a test; Robolectric resets only Android's. */
    static void clear() {
        PomodoroService.phaseListener = null;
        PomodoroService.current = null;
        // Exact alarms are allowed by default; one test turns them off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** A focus phase 10 minutes into a cycle of 25 + 5 minutes; paused when endsAt is null. */
    static String notice(Long endsAt, boolean quiet) throws Exception {
        JSONObject n = new JSONObject().put("title", "Focus").put("text", "Round 1 of 4")
                .put("actions", new JSONObject().put("pause", "Pause").put("resume", "Resume")
                        .put("skip", "Skip").put("stop", "Stop"))
                .put("cycle", new JSONArray().put(new JSONObject().put("phase", "focus").put("lengthMs", 1_500_000))
                        .put(new JSONObject().put("phase", "break").put("lengthMs", 300_000)))
                .put("elapsedMs", 600_000).put("quiet", quiet)
                .put("alertTitle", "Focus is over").put("alertText", "Next: break").put("alertsName", "Alerts");
        // The cycle is 1,500,000 + 300,000 ms (25 + 5 minutes) and 600,000 ms have elapsed; a
        // paused notice has 61,001 ms left.
        return (endsAt == null ? n.put("leftMs", 61_001) : n.put("endsAt", endsAt)).toString();
    }

    /** Delivers the intent as Android does: to the running service, else to a new one. */
    static PomodoroService start(Intent intent) {
        // A new controller only when no service is current, the way Android reuses a running
        // service.
        if (PomodoroService.current == null) service = Robolectric.buildService(PomodoroService.class).create();
        // Start flags 0 and start id 1.
        return service.withIntent(intent).startCommand(0, 1).get();
    }

    static PomodoroService show(String notice) {
        return start(new Intent(PomodoroService.SHOW).putExtra("notice", notice));
    }

    /** Runs the service for each intent the app started, then gives the timer's notification. */
    static Notification timer() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the started-service queue, running each intent through the service, then reads
        // notification 4701, which is null when none is posted.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) start(i);
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4701);
    }

    static List<String> labels(Notification n) {
        List<String> labels = new ArrayList<>();
        for (Notification.Action a : n.actions) labels.add(a.title.toString());
        return labels;
    }

    @Test
    public void runningTimerShowsCountdownAndSetsExactAlarm() throws Exception {
        PomodoroService service = show(notice(ENDS_AT, false));
        Notification n = timer();
        // The posted notification is the same object handed to startForeground.
        assertSame(n, shadowOf(service).getLastForegroundNotification());
        assertEquals("pomodoro_timer", n.getChannelId());
        assertEquals("Focus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Round 1 of 4", n.extras.getString(Notification.EXTRA_TEXT));
        // Progress is in seconds: 1500 + 300 = 1800 maximum, and 600 seconds elapsed.
        assertEquals(1800, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(600, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(n.extras.getBoolean("android.chronometerCountDown"));
        // when holds the phase end that the countdown chronometer counts toward.
        assertEquals(ENDS_AT, n.when);
        // A running timer offers Pause but no Resume.
        assertEquals(List.of("Pause", "Skip", "Stop"), labels(n));

        var alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(ENDS_AT, alarm.triggerAtTime);
        // A window of 0 means the alarm is exact.
        assertEquals(0, alarm.getWindowLengthMs()); // exact
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PomodoroAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // The alarm carries the alert extras built by AlarmIntents.
        assertEquals("Focus is over", fired.getStringExtra("title"));
    }

    @Test
    public void pausedTimerShowsTimeLeftAndCancelsAlarm() throws Exception {
        show(notice(ENDS_AT, false));
        // The second notice is paused, with 61,001 ms left.
        show(notice(null, false));
        // 61,001 ms shows as 1:02, so the partial second counts as a whole second.
        assertEquals("1:02", timer().extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(List.of("Resume", "Skip", "Stop"), labels(timer()));
        // Pausing leaves no alarm scheduled.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmIsInexactWhenExactAlarmsAreNotAllowed() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        show(notice(ENDS_AT, false));
        // Without exact-alarm permission the alarm is still set, but with a nonzero window.
        assertNotEquals(0, shadowOf(alarms).getNextScheduledAlarm().getWindowLengthMs());
    }

    @Test
    public void quietPhaseSetsPriorityOnlyAndNextPhaseRestores() throws Exception {
        var prefs = app.getSharedPreferences("pomodoro", 0);
        show(notice(ENDS_AT, true));
        // Without policy access the filter stays ALL and nothing is saved.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertFalse(prefs.contains("filterBefore"));

        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        show(notice(ENDS_AT, true));
        // Shown twice, so the saved value must still be the original ALL, not the PRIORITY set by
        // the first call.
        show(notice(ENDS_AT, true));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, prefs.getInt("filterBefore", -1));
        // A non-quiet notice restores the saved filter and removes the key.
        show(notice(ENDS_AT, false));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertFalse(prefs.contains("filterBefore"));
    }

    @Test
    public void buttonsReachListenerOrFallBack() throws Exception {
        show(notice(ENDS_AT, false));
        Notification.Action[] buttons = timer().actions;
        List<String> heard = new ArrayList<>();
        PomodoroService.phaseListener = heard::add;
        // Buttons run Pause, Skip, Stop, so [0] is pause and [2] is stop; timer() below runs the
        // intents they started.
        buttons[0].actionIntent.send();
        buttons[2].actionIntent.send();
        timer();
        assertEquals(List.of("pause", "stop"), heard);

        PomodoroService.phaseListener = null;
        // With no listener, Skip is expected to open MainActivity in a new task.
        start(shadowOf(buttons[1].actionIntent).getSavedIntent());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With no listener, Stop has the service stop itself and record stoppedOutside.
        assertTrue(shadowOf(start(shadowOf(buttons[2].actionIntent).getSavedIntent())).isStoppedBySelf());
        assertTrue(app.getSharedPreferences("pomodoro", 0).getBoolean("stoppedOutside", false));
        // Stopping also removes the timer notification.
        assertNull(timer());
    }
}
