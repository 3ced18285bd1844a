/*
 * Binder that forwards start and stop notifications to a weakly held callback, assigned by
 * MessagingServiceBindHandler on connection; each call is dropped silently while no callback is
 * set or after it was collected.
 */
package app.events;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class MessagingServiceBinder extends Binder implements ForegroundCallback {
    public WeakReference<ForegroundCallback> listenerRef;

    @Override
    public void foregroundStarted() {
        ForegroundCallback listener = listenerRef == null ? null : listenerRef.get();
        if (listener != null) {
            listener.foregroundStarted();
        }
    }

    @Override
    public void foregroundStopped() {
        ForegroundCallback listener = listenerRef == null ? null : listenerRef.get();
        if (listener != null) {
            listener.foregroundStopped();
        }
    }
}
