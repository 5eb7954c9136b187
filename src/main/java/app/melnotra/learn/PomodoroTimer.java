/*
 * Drives an eight-phase Pomodoro cycle and sends each state to PomodoroService as a JSON notice
 * carried in a foreground-service intent. start registers this object as the service's static
 * phaseListener and then calls begin, which sets the phase index and its wall-clock end. The
 * service reports button presses and the phase-end alarm back through onEvent, which pauses,
 * resumes, advances or stops. index, endsAt and leftMs are the shared state: a non-null endsAt
 * means running, and null means paused with leftMs remaining. Every change ends in send, which
 * rebuilds the whole notice from that state.
 */
package app.melnotra.learn;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonUtils;
import unnamed.PhaseListener;

/**
 * The listening timer: runs the Pomodoro cycle, sends each state to PomodoroService and acts on
 * its buttons and on the phase-end alarm.
 */
public final class PomodoroTimer implements PhaseListener {
    // Four focus phases, each followed by a break; the last break is the long one.
    static final int[] PHASES = { R.string.focus, R.string.short_break, R.string.focus, R.string.short_break,
            R.string.focus, R.string.short_break, R.string.focus, R.string.long_break };
    /**
     * Lines up one-to-one with PHASES; PHASES.length bounds every index used with lengthMs, so
     * both arrays must keep the same length.
     */
    static final int[] MINUTES = { 25, 5, 25, 5, 25, 5, 25, 15 };

    private final Context context;
    private int index;
    // Wall-clock end of the running phase; null while paused.
    private Long endsAt;
    private long leftMs;

    public PomodoroTimer(Context context) {
        // Keeps the application context rather than the one passed in, so an activity handed to
        // the constructor is not held by the timer.
        this.context = context.getApplicationContext();
    }

    static long lengthMs(int phase) {
        // The L suffix makes the product long; phase 7 gives 15 * 60_000 = 900,000 ms.
        return MINUTES[phase] * 60_000L;
    }

    /**
     * Starts a new cycle at its first focus phase and listens to the service.
     */
    public void start() {
        // Registered before the first send, so the service that send starts can report buttons
        // back to this timer; a later timer replaces this one, since the field holds a single
        // listener.
        PomodoroService.phaseListener = this;
        begin(0);
    }

    private void begin(int phase) {
        // Wraps to a new cycle: after the long break at index 7, begin(8) starts again at phase 0.
        index = phase % PHASES.length;
        // An absolute end time keeps the countdown right without any ticking here; pause turns it
        // into leftMs.
        endsAt = System.currentTimeMillis() + lengthMs(index);
        send();
    }

    @Override
    public void onEvent(String event) {
        switch (event) {
            case "pause" -> {
                // A second pause is ignored, so leftMs keeps the time saved by the first.
                if (endsAt == null) return;
                // For example, 10 minutes into a 25-minute focus this saves 15 * 60_000 ms.
                leftMs = endsAt - System.currentTimeMillis();
                endsAt = null;
                send();
            }
            case "resume" -> {
                // A resume while running is ignored.
                if (endsAt != null) return;
                // Moves the end forward by the time spent paused, so the phase still has exactly
                // the time that was left at pause.
                endsAt = System.currentTimeMillis() + leftMs;
                send();
            }
            // Both start the next phase at its full length; any time left in the current phase is
            // dropped.
            case "skip", "phaseEnded" -> begin(index + 1);
            case "stop" -> {
                // Unregisters first so no later event reaches this timer, then stops the service
                // only if one is running; no final notice is sent.
                PomodoroService.phaseListener = null;
                PomodoroService service = PomodoroService.current;
                if (service != null) CommonUtils.stopTimerService(service);
            }
        }
    }

    private void send() {
        try {
            // Time left comes from leftMs while paused and from endsAt while running.
            long left = endsAt == null ? leftMs : endsAt - System.currentTimeMillis();
            // Starts as the time spent in this phase, then the loop adds the full length of every
            // earlier phase; at the start of index 1 this is 0 + 1,500,000 ms.
            long elapsed = lengthMs(index) - left;
            JSONArray cycle = new JSONArray();
            for (int i = 0; i < PHASES.length; i++) {
                if (i < index) elapsed += lengthMs(i);
                // Short and long breaks are both sent as break; only the length tells them apart.
                cycle.put(new JSONObject().put("phase", PHASES[i] == R.string.focus ? "focus" : "break")
                        .put("lengthMs", lengthMs(i)));
            }
            String name = context.getString(PHASES[index]);
            // The round is index / 2 + 1 of PHASES.length / 2, so phases 0–1 are round 1 and 6–7
            // round 4 of 4. A null passed to JSONObject.put removes the key, so a paused notice
            // has no endsAt and a running one has no leftMs. Focus phases are quiet, and the alert
            // text names the next phase, wrapping from 7 to 0.
            JSONObject notice = new JSONObject()
                    .put("title", name)
                    .put("text", context.getString(R.string.round, index / 2 + 1, PHASES.length / 2))
                    .put("actions", new JSONObject().put("pause", context.getString(R.string.pause))
                            .put("resume", context.getString(R.string.resume))
                            .put("skip", context.getString(R.string.skip))
                            .put("stop", context.getString(R.string.stop)))
                    .put("cycle", cycle)
                    .put("elapsedMs", elapsed)
                    .put("endsAt", endsAt)
                    .put("leftMs", endsAt == null ? leftMs : null)
                    .put("quiet", PHASES[index] == R.string.focus)
                    .put("timerName", context.getString(R.string.timer_channel))
                    .put("alertsName", context.getString(R.string.alerts_channel))
                    .put("alertTitle", context.getString(R.string.phase_over, name))
                    .put("alertText", context.getString(R.string.up_next,
                            context.getString(PHASES[(index + 1) % PHASES.length])));
            // Every state goes out as a SHOW intent, which starts the service when it is not
            // running and reaches the running one otherwise.
            context.startForegroundService(new Intent(context, PomodoroService.class)
                    .setAction(PomodoroService.SHOW).putExtra("notice", notice.toString()));
        } catch (JSONException e) {
            // Rethrown unchecked, so callers of send need not handle JSONException.
            throw new IllegalStateException(e);
        }
    }
}
