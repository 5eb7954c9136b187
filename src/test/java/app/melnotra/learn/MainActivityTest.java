/*
 * Robolectric tests of MainActivity and PomodoroTimer together: speech input, the
 * notification-permission result, a full cycle driven by notification buttons and the alarm, and
 * the timer's notice arithmetic. It borrows PomodoroServiceTest's helpers: clear resets static
 * state, and show and timer run the service on started intents and return notification 4701. sent
 * instead drains the queue of started services without running it, to read the last notice the
 * timer produced.
 */
package app.melnotra.learn;

import static app.melnotra.learn.PomodoroServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Built on the activity; the constructor keeps only its application context.
     */
    final PomodoroTimer timer = new PomodoroTimer(activity);

    @Before
    public void reset() {
        // Static fields on PomodoroService outlive a test, so every test starts with no listener
        // and no current service.
        clear();
    }

    @Test
    public void speakDeliversFirstResultOnceAndCancelGivesEmpty() {
        TextView heard = activity.findViewById(R.id.heard);
        activity.findViewById(R.id.speak).performClick();
        var asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals(30319, asked.requestCode);
        // Two candidates arrive; the test expects only the first to be shown, and the cancel right
        // after to change nothing once the callback has been used.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("hello", "yellow"))));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("hello", heard.getText().toString());

        activity.findViewById(R.id.speak).performClick();
        // A fresh click followed by a cancel is expected to clear the text.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", heard.getText().toString());
    }

    @Test
    public void grantingNotificationsPostsRunningTimerAtOnce() throws Exception {
        show(notice(ENDS_AT, false));
        // Cleared so that the grant below must post the timer again for the check to pass.
        activity.getSystemService(NotificationManager.class).cancelAll();
        String[] asked = { "android.permission.POST_NOTIFICATIONS" };
        // -1 is PERMISSION_DENIED, after which nothing should be posted; 0 (GRANTED) should post
        // the running timer at once.
        activity.onRequestPermissionsResult(1, asked, new int[] { -1 });
        assertNull(timer());
        activity.onRequestPermissionsResult(1, asked, new int[] { 0 });
        assertEquals("Focus", timer().extras.getString(Notification.EXTRA_TITLE));
    }

    void press(String label) throws Exception {
        // Finds the button by its label, fires its PendingIntent, then timer() runs the service on
        // whatever the press started.
        timer().actions[labels(timer()).indexOf(label)].actionIntent.send();
        timer();
    }

    @Test
    public void startRunsCycleThroughButtonsAndAlarm() throws Exception {
        activity.findViewById(R.id.start).performClick();
        // Request code 1 is the notification-permission request, the same code the grant test
        // answers.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("Focus", timer().extras.getString(Notification.EXTRA_TITLE));
        long at = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
        // The first alarm is the first focus phase's end: now + 25 minutes.
        assertEquals(ShadowSystem.currentTimeMillis() + 25 * 60_000, at);

        press("Pause");
        // Pausing cancels the phase-end alarm.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        press("Resume");
        // Firing the alarm's PendingIntent and idling the main looper lets the receiver run and
        // report phaseEnded to the timer.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Short break", timer().extras.getString(Notification.EXTRA_TITLE));
        press("Skip");
        // After the skip the timer is at index 2, the second focus: 2 / 2 + 1 = round 2.
        assertEquals("Round 2 of 4", timer().extras.getString(Notification.EXTRA_TEXT));

        press("Stop");
        assertNull(timer());
        assertNull(PomodoroService.phaseListener);
        // Stop clears the listener, removes the notification and has the service stop itself.
        assertTrue(shadowOf(PomodoroService.current).isStoppedBySelf());
    }

    /** The notice of the last state the timer sent, for the timer's rules below. */
    JSONObject sent() throws Exception {
        String notice = null;
        // Keeps only the last notice; earlier ones are drained and dropped.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) notice = i.getStringExtra("notice");
        return new JSONObject(notice);
    }

    @Test
    public void pauseAndResumeKeepTimeLeft() throws Exception {
        timer.start();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        timer.onEvent("pause");
        JSONObject paused = sent();
        assertFalse(paused.has("endsAt"));
        // 10 minutes into a 25-minute focus: leftMs = 25 − 10 = 15 minutes, and elapsed = 25 − 15
        // = 10 minutes.
        assertEquals(15 * 60_000, paused.getLong("leftMs"));
        assertEquals(10 * 60_000, paused.getLong("elapsedMs"));
        // The hour spent paused is not counted: after resume the end is again 15 minutes away.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        timer.onEvent("resume");
        assertEquals(15 * 60_000, sent().getLong("endsAt") - ShadowSystem.currentTimeMillis());
    }

    @Test
    public void skipAndPhaseEndedAdvanceAndWrap() throws Exception {
        timer.start();
        // Focus phases are quiet.
        assertTrue(sent().getBoolean("quiet"));
        timer.onEvent("phaseEnded");
        JSONObject rest = sent();
        assertFalse(rest.getBoolean("quiet"));
        // At the break's start, elapsed is 0 in this phase plus the whole 25-minute focus.
        assertEquals(25 * 60_000, rest.getLong("elapsedMs"));
        // From index 1, six skips reach index 7, the long break: 7 / 2 + 1 = round 4.
        for (int i = 0; i < 6; i++) timer.onEvent("skip");
        JSONObject last = sent();
        assertEquals("Long break", last.getString("title"));
        assertEquals("Round 4 of 4", last.getString("text"));
        assertEquals(15 * 60_000, last.getLong("endsAt") - ShadowSystem.currentTimeMillis());
        timer.onEvent("phaseEnded");
        // A phase end at index 7 wraps to index 0, round 1.
        assertEquals("Round 1 of 4", sent().getString("text"));
    }
}
