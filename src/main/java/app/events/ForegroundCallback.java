/*
 * Two no-argument notifications, one for foreground start and one for foreground stop.
 */
package app.events;

public interface ForegroundCallback {
    public void foregroundStarted();

    public void foregroundStopped();
}
