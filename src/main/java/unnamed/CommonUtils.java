/*
 * Two helpers: a half-open integer range built as an IntSpan, and stopping the timer's foreground
 * service together with its notification.
 */
package unnamed;

import android.app.Service;

public final class CommonUtils {
    /**
     * The integers from from up to to, to excluded.
     */
    public static IntSpan until(int from, int to) {
        // until(0, 3) gives IntSpan(0, 2, 1), which yields 0, 1, 2; until(3, 3) gives last below
        // first and yields nothing.
        return new IntSpan(from, to - 1, 1);
    }

    /**
     * Takes the timer notification down and stops the service.
     */
    public static void stopTimerService(Service service) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
    }
}
