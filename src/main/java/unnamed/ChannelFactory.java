/*
 * Makes the low-importance "pomodoro_timer" channel for the ongoing timer notification; configure
 * then takes away its sound and vibration.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class ChannelFactory {
    /**
     * Nothing needs setting up before the channels are made here.
     */
    public static void prepare() {
    }

    public static NotificationChannel createTimerChannel(String name) {
        // Tests read this channel id back from the timer notification.
        return new NotificationChannel("pomodoro_timer", name, NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * The ongoing timer makes no sound and does not vibrate.
     */
    public static void configure(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
    }
}
