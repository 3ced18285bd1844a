/*
 * Routes every error emitted on the session's errorRelay through four filtered pipelines.
 * Authentication errors first clear the stored user, then go to errorListener as authentication
 * errors. Multiple-login errors are reported the same way without clearing the user. Other errors,
 * minus SASL, stream and already-connected or already-logged-in ones, wait one second, are paired
 * with an internet check and go out as connection errors. The first three pipelines then call
 * reconnectTrigger.foregroundStarted(), while already-connected or already-logged-in errors are
 * only logged. subscribeToErrors must run before dispose, and reconnectTrigger must be assigned
 * before any of those handlers fires.
 */
package app.xmpp;

import androidx.core.util.Pair;

import app.auth.ConnectivityStatusManager;
import app.events.ForegroundStartedListener;
import app.manager.IntentSender;
import app.manager.UserManager;

import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.exceptions.GarvidorConnectionError;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * The responsibility of this class is to check the type of error
 * triggered during a XMPP connection.
 */
@Singleton
public class ConnectionErrorHandler implements com.garvidor.common.interfaces.IDisposable {

    /* the instance of the main xmpp connection manager. This class will work along it */
    public XmppConnectionManager session;

    /**
     * Null means not subscribed; while set, it owns all four pipelines so dispose can end them
     * together.
     */
    public CompositeDisposable subscriptions;

    public final UserManager accountManager;

    public final ConnectivityStatusManager networkMonitor;

    /**
     * Receives every authentication and connection error this class reports.
     */
    public IntentSender errorListener;

    /**
     * The constructor does not set this field, so it stays null until assigned from outside.
     */
    public ForegroundStartedListener reconnectTrigger;

    @Inject
    public ConnectionErrorHandler(
            XmppConnectionManager session,
            UserManager accountManager,
            ConnectivityStatusManager networkMonitor,
            IntentSender errorListener
    ) {
        this.session = session;
        this.accountManager = accountManager;
        this.networkMonitor = networkMonitor;
        this.errorListener = errorListener;
    }

    /**
     * Subscribes to the errors emitted by the {@link XmppConnectionManager}
     */
    public void subscribeToErrors() {
        // Repeated calls do nothing while the pipelines are live; after dispose resets this field,
        // a call builds them again.
        if (subscriptions == null) {
            subscriptions = new CompositeDisposable();
            // clearUser must finish before the error is reported, and its result is replaced by
            // the original error. retry() resubscribes after any upstream failure, so a failed
            // clearUser drops that one error but keeps the pipeline alive.
            Disposable saslExceptionSubscription = session.errorRelay
                    .filter(GarvidorAuthenticationError::isXmppAuthenticationException)
                    .flatMapSingle(error -> accountManager.clearUser().map((success) -> error))
                    .retry()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(
                            saslException -> {
                                Timber.w(saslException, "SASLErrorExceptionSubscription wrong credentials");
                                errorListener.sendAuthenticationError(GarvidorAuthenticationError.fromXmppError(saslException));
                                reconnectTrigger.foregroundStarted();
                            },
                            error -> {
                                // Upstream errors are absorbed by retry(), so this runs only when
                                // the success handler throws, and RxJava then ends this
                                // subscription.
                                Timber.e(error, "SASLErrorExceptionSubscription error: %s", error.getMessage());
                            }
                    );
            subscriptions.add(saslExceptionSubscription);

            // subscribe to multiple login error
            Disposable multipleLoginExceptionSubscription = session.errorRelay
                    .filter(GarvidorAuthenticationError::isXmppMultipleLoginException)
                    .retry()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                    .subscribe(
                            multipleLoginException -> {
                                Timber.w(multipleLoginException, "Multiple login");
                                errorListener.sendAuthenticationError(GarvidorAuthenticationError.fromXmppError(multipleLoginException));
                                reconnectTrigger.foregroundStarted();
                            },
                            error -> {
                                Timber.e(error, "multipleLoginExceptionSubscription error: %s", error.getMessage());
                            }
                    );
            subscriptions.add(multipleLoginExceptionSubscription);

            // subscribe to connection error. We exclude SASL, stream and already connected/logged in errors
            Disposable connectionExceptionSubscription = session.errorRelay
                    .filter(error -> !(error instanceof org.jivesoftware.smack.sasl.SASLErrorException)
                            && !(error instanceof org.jivesoftware.smack.XMPPException.StreamErrorException)
                            && !(error instanceof org.jivesoftware.smack.SmackException.AlreadyConnectedException)
                            && !(error instanceof org.jivesoftware.smack.SmackException.AlreadyLoggedInException)
                    )
                    .delay(1, java.util.concurrent.TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.io())
                    .concatMapSingle(error -> networkMonitor.checkInternetAvailable().onErrorReturnItem(Boolean.FALSE).map(available -> new Pair<>(error, available)))
                    .retry()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(
                            pair -> {
                                // The pair holds the error and the internet check made one second
                                // after it. concatMapSingle checks errors one at a time in arrival
                                // order, and a failed check becomes false, so it counts as no
                                // internet.
                                Throwable connectionException = pair.first;
                                // A GarvidorConnectionError is passed on unchanged. Other errors
                                // are wrapped with BACKEND_NOT_AVAILABLE when internet is
                                // available, else INTERNET_NOT_AVAILABLE.
                                if (connectionException instanceof GarvidorConnectionError) {
                                    errorListener.sendConnectionError((GarvidorConnectionError) connectionException);
                                } else {
                                    // A null flag counts as offline, so a plain IOException paired
                                    // with null is sent as INTERNET_NOT_AVAILABLE, and with true
                                    // as BACKEND_NOT_AVAILABLE.
                                    boolean internetAvailable = pair.second != null && pair.second;
                                    if (internetAvailable) {
                                        // backend not reachable
                                        errorListener.sendConnectionError(new GarvidorConnectionError(GarvidorConnectionError.BACKEND_NOT_AVAILABLE, connectionException));
                                        Timber.w(connectionException, "connectionExceptionSubscription backend not available. Error: %s", connectionException.getMessage());
                                    } else {
                                        // no network connection
                                        errorListener.sendConnectionError(new GarvidorConnectionError(GarvidorConnectionError.INTERNET_NOT_AVAILABLE, connectionException));
                                        Timber.w(connectionException, "connectionExceptionSubscription no Internet connection available. Error: %s", connectionException.getMessage());
                                    }
                                }

                                // Runs after either branch, including for a
                                // GarvidorConnectionError that was passed through unchanged.
                                reconnectTrigger.foregroundStarted();
                            },
                            error -> {
                                Timber.e(error, "connectionExceptionSubscription error: %s", error.getMessage());
                            }
                    );
            subscriptions.add(connectionExceptionSubscription);

            // Subscribe to Retry Logic exception (e.g i was trying to connect but i'm already
            // connected)
            final Disposable alreadyConnectedExceptionSubscription = session.errorRelay
                    .filter(error -> (error instanceof org.jivesoftware.smack.SmackException.AlreadyConnectedException
                            || error instanceof org.jivesoftware.smack.SmackException.AlreadyLoggedInException))
                    .retry()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                    .subscribe(
                            alreadyConnectedOrLoggedInError -> {
                                // No report and no reconnect here: a connect or login attempt on
                                // an already connected or logged-in session is treated as
                                // harmless.
                                Timber.w(alreadyConnectedOrLoggedInError, "Already connected: %s", alreadyConnectedOrLoggedInError.getMessage());
                            },
                            error -> {
                                Timber.e(error, "alreadyConnectedExceptionSubscription error: %s", error.getMessage());
                            }
                    );
            subscriptions.add(alreadyConnectedExceptionSubscription);
        }
    }

    /**
     * Expects subscribeToErrors to have run first; the reset to null lets a later
     * subscribeToErrors build fresh pipelines.
     */
    @Override
    public void dispose() {
        subscriptions.dispose();
        subscriptions = null;
    }
}
