/*
 * Both methods make the same startForeground call with id 4701, under which tests read the timer
 * notification back; the type is the foreground service type.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

/**
 * Puts the service in the foreground with the timer notification, id 4701.
 */
public final class ForegroundStarter {
    public static void startApi34(Service service, Notification notification, int type) {
        service.startForeground(4701, notification, type);
    }

    public static void startApi29(Service service, Notification notification, int type) {
        service.startForeground(4701, notification, type);
    }
}
