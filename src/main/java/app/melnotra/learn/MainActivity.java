/*
 * Runs the main screen. One button creates and starts a PomodoroTimer and, on Android 13 and
 * later, asks for the notification permission. Another button starts voice input and shows the
 * recognized text in a text view. Speech results arrive in onActivityResult, which takes the
 * callback parked in speechCallback.pending, clears it and hands it the first recognized phrase.
 * When the notification permission is granted, onRequestPermissionsResult reaches the running
 * PomodoroService through its static current field and reposts the timer notification from the
 * service's last timer state.
 */
package app.melnotra.learn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.ListUtils;
import unnamed.NotificationPoster;
import unnamed.PermissionUtils;
import unnamed.SpeechCallback;
import unnamed.TextCallback;

public final class MainActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;

    public boolean active;

    /**
     * Callback para la entrada de voz.
     */
    public final SpeechCallback speechCallback = new SpeechCallback(this, 5);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The timer starts before the permission prompt, so it runs whether or not the user
        // grants; request code 1 is the one onRequestPermissionsResult checks.
        findViewById(R.id.start).setOnClickListener(v -> {
            new PomodoroTimer(this).start();
            String permission = "android.permission.POST_NOTIFICATIONS";
            if (Build.VERSION.SDK_INT >= 33 && PermissionUtils.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[] { permission }, 1);
        });
        TextView heard = findViewById(R.id.heard);
        findViewById(R.id.speak).setOnClickListener(v -> speechCallback.listen(heard::setText));
    }

    /**
     * Entrega el texto reconocido por la actividad de reconocimiento de voz.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the base class; only this one is treated as a speech result.
        if (requestCode != 30319) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        TextCallback pending = speechCallback.pending;
        // No pending callback means the result was already delivered or nothing was waiting, so a
        // late or repeated result is dropped.
        if (pending == null) {
            return;
        }
        // Entregar exactamente una vez
        speechCallback.pending = null;
        String text = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> results =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            text = results != null ? ListUtils.first(results) : null;
        }
        // A cancelled recognition, missing data or an empty result list reaches the callback as an
        // empty string, never null.
        pending.deliver(text != null ? text : "");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // An empty grantResults means the request was interrupted and is treated as denied.
            boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            PomodoroService service = PomodoroService.current;
            if (granted && service != null) {
                // Mostrar ya la notificación del temporizador en curso.
                JSONObject timerState = service.timerState;
                if (timerState != null) {
                    NotificationPoster notifications = new NotificationPoster(service);
                    if (notifications.manager.areNotificationsEnabled()) {
                        try {
                            // Uses id 4701, the same id PomodoroService passes to startForeground
                            // below API 29, so on those releases this updates the existing timer
                            // notification.
                            notifications.post(4701, service.buildNotification(timerState));
                        } catch (SecurityException ignored) {
                            // Permiso retirado entre la comprobación y el aviso
                        }
                    }
                }
            }
        }
    }
}
