/*
 * listen stores the callback in pending and then launches the system recognizer for free-form
 * speech, limited to maxResults candidates. The activity's result handler must pass the result for
 * request code 30319 on to pending.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Starts the system speech recognizer; the activity hands its result, for request code 30319,
 * to {@link #pending}.
 */
public final class SpeechCallback {
    private final Activity activity;
    private final int maxResults;
    // The callback waiting for the recognizer's result; null when none waits.
    public TextCallback pending;

    public SpeechCallback(Activity activity, int maxResults) {
        this.activity = activity;
        this.maxResults = maxResults;
    }

    public void listen(TextCallback callback) {
        // Set before the launch, so the result always finds its callback; a second listen before
        // the result replaces the first callback.
        pending = callback;
        activity.startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults), 30319);
    }
}
