/*
 * Builds the PendingIntent that the phase-end alarm fires at PomodoroAlarmReceiver, copying the
 * alert title, text and channel name from the notice.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import app.melnotra.learn.PomodoroAlarmReceiver;

public final class AlarmIntents {
    /**
     * The phase-end broadcast to PomodoroAlarmReceiver. A null state gives the same PendingIntent
     * without extras, to cancel it.
     */
    public static PendingIntent phaseEnd(Context context, JSONObject state) {
        Intent intent = new Intent(context, PomodoroAlarmReceiver.class);
        if (state != null) {
            // optString with a null default leaves an extra null when its key is missing from the
            // notice.
            intent.putExtra("title", state.optString("alertTitle", null))
                    .putExtra("text", state.optString("alertText", null))
                    .putExtra("alertsName", state.optString("alertsName", null));
        }
        // Intent matching ignores extras, so with request code 0 every call names the same
        // PendingIntent, and FLAG_UPDATE_CURRENT puts the newest extras on it.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
