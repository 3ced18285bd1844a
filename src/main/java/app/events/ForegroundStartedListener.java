/*
 * A one-method callback carrying only the foreground-started notification, with no stop
 * counterpart.
 */
package app.events;

public interface ForegroundStartedListener {
    public void foregroundStarted();
}
