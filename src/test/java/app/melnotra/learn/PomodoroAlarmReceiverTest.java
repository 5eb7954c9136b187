/*
 * Checks what happens when the phase-end alarm fires during a quiet focus phase: the listener
 * hears phaseEnded, the interruption filter goes back to what it was, and an alert is posted under
 * id 4702 when notifications are allowed. Setup shows a running quiet notice with policy access,
 * so an alarm is scheduled and the filter has been changed before the alarm fires.
 */
package app.melnotra.learn;

import static app.melnotra.learn.PomodoroServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PomodoroAlarmReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final List<String> heard = new ArrayList<>();

    @Before
    public void showQuietPhase() throws Exception {
        clear();
        // Records events in heard in place of a real timer.
        PomodoroService.phaseListener = heard::add;
        // Policy access lets the quiet notice change the filter, so the alarm has a filter to
        // restore.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        show(notice(ENDS_AT, true));
    }

    void fireAlarm() throws Exception {
        // Sending the alarm's PendingIntent and idling the main looper delivers the broadcast to
        // the receiver.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one phaseEnded, even when no alert can be posted.
        assertEquals(List.of("phaseEnded"), heard);
    }

    @Test
    public void phaseEndRestoresFilterTellsTimerAndAlerts() throws Exception {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        fireAlarm();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        // The saved filter is dropped once it is restored.
        assertFalse(app.getSharedPreferences("pomodoro", 0).contains("filterBefore"));
        Notification alert = shadowOf(nm).getNotification(4702);
        assertEquals("pomodoro_alerts", alert.getChannelId());
        assertEquals("Focus is over", alert.extras.getString(Notification.EXTRA_TITLE));
        // Title and text come from the extras AlarmIntents copied out of the notice.
        assertEquals("Next: break", alert.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void phaseEndWithNotificationsRefusedStillTellsTimer() throws Exception {
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        fireAlarm();
        // With the permission denied, fireAlarm has already shown that the timer is told, but no
        // alert is posted.
        assertNull(shadowOf(nm).getNotification(4702));
    }
}
