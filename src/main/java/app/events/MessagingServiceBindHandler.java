/*
 * Service connection that, once bound, registers itself as the callback of the service's
 * MessagingServiceBinder, and unbinds itself from its context when told the foreground stopped.
 * The context is held weakly, and the binder holds this handler weakly, so neither reference keeps
 * its target from being collected.
 */
package app.events;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class MessagingServiceBindHandler implements ServiceConnection, ForegroundCallback {
    public final WeakReference<Context> contextRef;

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        if (iBinder instanceof MessagingServiceBinder) {
            ((MessagingServiceBinder) iBinder).listenerRef = new WeakReference<>(this);
        } else {
            Timber.e("MessagingServiceBindHandler, service instance is not a MessagingServiceBinder");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    @Override
    public void foregroundStarted() {
    }

    @Override
    public void foregroundStopped() {
        Context context = contextRef.get();
        if (context != null) {
            try {
                // Unbinding a connection that is not bound throws IllegalArgumentException, which
                // is logged rather than propagated, so a repeated stop notification doesn't crash.
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                Timber.e(e, "MessagingServiceBindHandler, exception while unbinding in foregroundStopped(): %s", e.getMessage());

            }
        }
    }

    public MessagingServiceBindHandler(Context context) {
        this.contextRef = new WeakReference<>(context);
    }
}
