/*
 * A single-method callback for finished text; SpeechCallback keeps one waiting for recognized
 * speech.
 */
package unnamed;

/**
 * Receives a text once it is ready.
 */
public interface TextCallback {
    void deliver(String text);
}
