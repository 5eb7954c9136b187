/*
 * Passes timer events as plain strings; PomodoroTimer implements it, and tests use a list's add as
 * one.
 */
package unnamed;

/**
 * Hears the timer's events: the notification buttons (pause, resume, skip, stop) and phaseEnded.
 */
public interface PhaseListener {
    void onEvent(String event);
}
