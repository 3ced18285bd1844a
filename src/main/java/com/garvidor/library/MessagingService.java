/*
 * Runs the messaging connection as an Android service whose behaviour is driven by action intents.
 * Every intent from onStartCommand or onBind goes into a replaying relay, and subscriptions built
 * in onCreate react to the stop, message-opened, start and background-check actions. The start
 * chain resolves credentials, brand domain, internet reachability and push token, registers or
 * syncs the token when needed, retries some failures, and finally asks the connection manager to
 * connect. A background check also puts the service in the foreground with a status notification,
 * removed after a timeout, a connection-state emission or a quiet spell after messages. Shutdown
 * reports a disconnect reason and tears down every subscription and the connection.
 */
package com.garvidor.library;

import app.api.RegistrationManager;
import app.auth.ConnectivityStatusManager;
import app.events.ForegroundCallback;
import app.events.ForegroundStartedListener;
import app.events.MessagingServiceBinder;
import app.foreground.NotificationSettings;
import app.foreground.NotificationTextFormatter;
import app.listener.MessageListener;
import app.manager.BrandDomainManager;
import app.manager.IntentSender;
import app.manager.UserManager;
import app.xmpp.ConnectionErrorHandler;
import app.xmpp.ExtensionInitializer;
import app.xmpp.MessageSender;
import app.xmpp.UnackedMessageManager;
import app.xmpp.XmppConnectionManager;
import app.xmpp.XmppOpenMessageManager;
import app.xmpp.XmppReceivedMessageManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.garvidor.library.apiclient.models.user.BrandDomain;
import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.exceptions.GarvidorApiException;
import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.exceptions.GarvidorConnectionError;
import com.garvidor.library.exceptions.LibraryConfigurationException;
import com.garvidor.library.exceptions.PushServicesException;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.notifications.NotificationTemplate;
import com.garvidor.library.push.PushPlatformManager;
import com.garvidor.library.push.models.PushPlatformToken;
import com.garvidor.library.push.models.PushPlatformType;
import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.jxmpp.jid.EntityFullJid;

import timber.log.Timber;

public class MessagingService extends Service implements MessageListener {

    @Inject
    public NotificationManager notificationManager;
    @Inject
    public UserManager userManager;
    @Inject
    public BrandDomainManager brandDomainProvider;
    @Inject
    public ConnectivityStatusManager connectivityStatusManager;
    @Inject
    public NotificationSettings notificationSettings;
    @Inject
    public NotificationTextFormatter notificationIcons;
    @Inject
    public RegistrationManager registrationManager;
    @Inject
    public ExtensionInitializer extensionInitializer;
    @Inject
    public ConnectionErrorHandler connectionErrorHandler;
    @Inject
    public XmppOpenMessageManager openMessageManager;
    @Inject
    public XmppReceivedMessageManager receivedMessageManager;
    @Inject
    public PushPlatformManager pushPlatformManager;
    @Inject
    public XmppConnectionManager connectionManager;
    @Inject
    public UnackedMessageManager unackedMessageManager;
    @Inject
    public MessageSender messageSender;
    @Inject
    public IntentSender intentSender;

    /**
     * Timer that ends foreground mode; startForegroundNotification checks it so only one removal
     * race runs at a time, and onDestroy disposes it.
     */
    public Disposable foregroundSubscription;
    public final MessagingServiceBinder binder = new MessagingServiceBinder();
    /**
     * A BehaviorRelay hands its latest intent to each new subscriber, so the four subscriptions
     * built in startSubscriptions all see the same intent stream.
     */
    public BehaviorRelay<Intent> intentRelay = BehaviorRelay.create();
    /**
     * Fed by onMessage; only the foreground-removal race listens, so messages arriving with no
     * foreground timer pending are simply dropped.
     */
    public PublishRelay<GarvidorMessage> messageRelay = PublishRelay.create();
    /**
     * Null until startSubscriptions runs and again after onDestroy, which lets startSubscriptions
     * tell whether the pipelines already exist.
     */
    public CompositeDisposable subscriptions;
    /**
     * Set by the stop pipeline and read once by onDestroy to choose the disconnect reason, then
     * reset.
     */
    public boolean stopRequested = false;
    /**
     * Handed to the connection error handler as its reconnect trigger, so firing it stops this
     * service.
     */
    public ForegroundStartedListener stopCallback = this::stopSelf;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also counts as a command: the bind intent's action is processed just like one
        // from onStartCommand.
        handleIntent(intent);
        return binder;
    }

    @Override
    public void onCreate() {
        // Injection must come first, since every injected field is null until this call returns.
        Garvidor.getInstance().initDagger(this).inject(this);
        extensionInitializer.initExtensions();
        // The pipelines subscribe here, before any onStartCommand or onBind delivers an intent to
        // the relay.
        startSubscriptions();
        connectionErrorHandler.reconnectTrigger = stopCallback;
        connectionErrorHandler.subscribeToErrors();
        receivedMessageManager.subscribe();
        // Registers this service so received messages reach onMessage and from there the
        // foreground-removal race.
        receivedMessageManager.listeners.add(this);
        messageSender.start();
        unackedMessageManager.startMonitoring();
    }

    @Override
    public void onDestroy() {
        Timber.d("MessagingService is shutting down...");
        // The reason is SERVICE_STOPPED_AS_REQUESTED only after a STOP intent or a stop-pipeline
        // error; any other shutdown reports SERVICE_STOPPED.
        intentSender.sendDisconnected(new GarvidorConnectionError(stopRequested ? GarvidorConnectionError.SERVICE_STOPPED_AS_REQUESTED : GarvidorConnectionError.SERVICE_STOPPED));
        stopRequested = false;
        notificationManager.cancel(3673463);
        if (foregroundSubscription != null) foregroundSubscription.dispose();
        // Clearing the field lets a later startSubscriptions rebuild the pipelines instead of
        // returning early.
        subscriptions.dispose();
        subscriptions = null;
        // The disconnect is fired without waiting for it before the manager is disposed.
        connectionManager.disconnect().subscribe();
        connectionManager.dispose();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleIntent(intent);
        // With START_STICKY Android may recreate the service and call this with a null intent,
        // which handleIntent treats as a START.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Timber.w("MessagingService task has been removed.");
        if (connectionManager != null) {
            // The null check guards against removal arriving before injection has filled the
            // field.
            connectionManager.disconnect().subscribe();
        }

        super.onTaskRemoved(rootIntent);
    }

    public final void handleIntent(Intent intent) {
        // A null intent, as after a sticky restart, becomes a START so the connection is
        // re-established.
        if (intent == null)
            intent = new Intent("com.garvidor.library.action.START");

        String action = intent.getAction();
        if (action != null) {
            Timber.d("MessagingService received Intent with action = " + action);
            // An intent without an action is logged and never reaches the pipelines.
            intentRelay.accept(intent);
        } else {
            Timber.e("MessagingService received Intent without action! Intent = " + intent);
        }
    }

    @Override
    public void onMessage(GarvidorMessage message) {
        messageRelay.accept(message);
    }

    public final void startSubscriptions() {
        // Calling this twice is harmless: existing pipelines are kept and nothing is subscribed
        // again.
        if (subscriptions != null)
            return;
        subscriptions = new CompositeDisposable();

        // Of several STOP intents within one second only the first stops the service; an error in
        // this pipeline also stops it and counts as requested.
        Disposable onStopSubscription = intentRelay
                .filter(intent -> "com.garvidor.library.action.STOP".equals(intent.getAction()))
                .throttleFirst(1, TimeUnit.SECONDS, Schedulers.computation())
                .retry()
                .subscribeOn(Schedulers.io())
                .subscribe(intent -> {
                    Timber.d("MessagingService have been requested to stop.");
                    stopRequested = true;
                    stopSelf();
                }, throwable -> {
                    Timber.e(throwable, "MessagingService onStopSubscription error: %s", throwable.getMessage());
                    stopRequested = true;
                    stopSelf();
                });
        subscriptions.add(onStopSubscription);

        // Opened-message intents without a MSG_UUID extra are ignored; the UUID is forwarded to
        // the open-message manager.
        Disposable onMessageOpenedSubscription = intentRelay
                .filter(intent -> "com.garvidor.library.action.MESSAGE_OPENED".equals(intent.getAction()) && intent.hasExtra("MSG_UUID"))
                .map(intent -> intent.getStringExtra("MSG_UUID"))
                .retry()
                .subscribeOn(Schedulers.io())
                .subscribe(this::publishStatus, throwable -> {
                    Timber.e(throwable, "MessagingService onMessageOpenedSubscription error: %s", throwable.getMessage());
                });
        subscriptions.add(onMessageOpenedSubscription);

        // One shared StartParams object per START or BACKGROUND_CHECK intent is mutated stage by
        // stage: an identity change forces a disconnect, the user is resolved and saved, the brand
        // domain is attached (absent leaves it null), internet reachability sets authenticated,
        // and only a reachable, idle connection continues. Intents within one second of the last
        // accepted one are dropped, and concatMapSingle keeps intents strictly in order.
        Disposable onStartSubscription = intentRelay
                .filter(intent -> "com.garvidor.library.action.START".equals(intent.getAction()) || "com.garvidor.library.action.BACKGROUND_CHECK".equals(intent.getAction()))
                .throttleFirst(1, TimeUnit.SECONDS, Schedulers.computation())
                .map(MessagingService::parseIntent)
                .concatMapSingle(this::logoutIfUserChanged)
                .concatMapSingle(params -> userManager.loadUser().toSingle()
                        .onErrorResumeNext(throwable -> {
                            // If loading the stored user fails, the intent credentials stand in,
                            // but only when both identifier and password are present; otherwise
                            // the load error goes on to the retry handler.
                            if (!(TextUtils.isEmpty(params.identifier) || TextUtils.isEmpty(params.password))) {
                                return Single.just(new User(params.identifier, params.password));
                            }
                            return Single.error(throwable);
                        })
                        .map(user -> {
                            // Intent credentials win whenever both are given and differ from the
                            // stored user, e.g. stored a/x with intent a/y yields a new User a/y
                            // that is then saved.
                            if (!(TextUtils.isEmpty(params.identifier) || TextUtils.isEmpty(params.password)) &&
                                    (!params.identifier.equals(user.getIdentifier()) ||
                                            !params.password.equals(user.getPassword()))) {
                                user = new User(params.identifier, params.password);
                            } else if (TextUtils.isEmpty(user.getIdentifier()) || TextUtils.isEmpty(user.getPassword())) {
                                // With no usable intent credentials and an empty stored identifier
                                // or password, this configuration error is rethrown by the retry
                                // handler and ends with stopSelf.
                                throw new LibraryConfigurationException(LibraryConfigurationException.INVALID_USER_CREDENTIALS, "Invalid user identifier or password");
                            }
                            return user;
                        })
                        .flatMap(userManager::saveUser)
                        .map(user -> withAccount(params, user)))
                .concatMapSingle(params -> brandDomainProvider.getDomain()
                        .map(domain -> withBrandDomain(params, domain))
                        .switchIfEmpty(Single.just(params))
                )
                .concatMapSingle(params -> checkConnection()
                        .map(authenticated -> withAuthenticated(params, authenticated))
                )
                .filter(this::isCheckNeeded)
                .doOnNext(params -> intentSender.sendConnecting())
                .concatMapSingle(params -> pushPlatformManager.getToken()
                        .map(token -> withPushToken(params, token))
                        .doOnError(throwable -> {
                            // A push-service failure is reported to the app, but the chain
                            // continues without a token because the error is replaced by the
                            // unchanged params.
                            if (throwable instanceof PushServicesException) {
                                intentSender.sendPushServiceError((PushServicesException) throwable);
                            }
                        })
                        .onErrorReturnItem(params))
                .concatMapSingle(params -> {
                    // A token counts only when the start did not come from a push, the platform is
                    // not NONE and the token string is non-empty.
                    boolean tokenNeeded = !params.fromPush && params.pushToken != null
                            && params.pushToken.getPlatformType() != PushPlatformType.NONE && !TextUtils.isEmpty(params.pushToken.getPushToken());
                    // Nothing more is needed when a brand domain is known and no token must be
                    // sent; otherwise the chain registers and/or updates the token.
                    if (params.brandDomain == null || tokenNeeded) {
                        Single<StartParams> authenticatedSingle;
                        // A missing brand domain or an invalid access token forces registration
                        // with the stored credentials; e.g. domain known, token valid and a token
                        // to send skips straight to the token update.
                        if (params.brandDomain == null || !params.user.isAccessTokenValid()) {
                            authenticatedSingle = registrationManager.register(params.user.getIdentifier(), params.user.getPassword())
                                    .map(user -> withAuthenticatedUser(params, user))
                                    .doOnError(throwable -> onAuthFailure(params, throwable));
                        } else {
                            authenticatedSingle = Single.just(params);
                        }
                        if (!tokenNeeded) return authenticatedSingle;
                        else {
                            // Read before authentication replaces the user
                            boolean tokenSentToServer = params.user.getPushTokenSentToServer();
                            return authenticatedSingle.flatMap(intermediateParams -> {
                                // A token not yet marked as sent gets one retry on failure, the
                                // second attempt after a one-second wait.
                                if (!tokenSentToServer) {
                                    return registrationManager.updatePushToken(intermediateParams.user, intermediateParams.pushToken)
                                            .retryWhen(throwableFlow -> throwableFlow
                                                    .zipWith(Flowable.range(1, 2), (throwable, attempt) -> {
                                                        // Attempt 1 waits 1×1 second and retries; attempt 2
                                                        // rethrows, so the update runs at most twice before
                                                        // the error reaches the outer retry.
                                                        if (attempt >= 2) throw (Exception) throwable;
                                                        else return attempt;
                                                    })
                                                    .flatMap(attempt -> Flowable.timer(attempt * attempt, TimeUnit.SECONDS, Schedulers.computation()))
                                            )
                                            .map(user -> withTokenUser(intermediateParams, user))
                                            .doOnError(throwable -> onTokenSyncFailure(intermediateParams, throwable));
                                }
                                // A token already marked as sent is updated once, with no inner
                                // retry.
                                return registrationManager.updatePushToken(intermediateParams.user, intermediateParams.pushToken)
                                        .map(user -> withRegisteredUser(intermediateParams, user))
                                        .doOnError(throwable -> onRegistrationFailure(intermediateParams, throwable));
                            });
                        }
                    } else {
                        return Single.just(params);
                    }
                })
                .retryWhen(attempts -> attempts.zipWith(Observable.range(1, 4),
                        (Throwable throwable, Integer attempt) -> {
                            // The outer retry pairs each error with attempts 1 to 4, so the chain
                            // is retried at most four times; once the range is used up the retry
                            // signal completes, which ends the chain and, through doOnComplete,
                            // stops the service.
                            Timber.d(throwable, "MessagingService onStartSubscription error: %s", throwable.getMessage());
                            // A 401 clears the stored OAuth2 settings, blocking this thread, so
                            // the next attempt registers afresh.
                            if (throwable instanceof GarvidorApiException
                                    && ((GarvidorApiException) throwable).getHttpStatus() == 401) {
                                userManager.clearOAuth2Settings().blockingGet();
                                return attempt;
                            } else if (throwable instanceof LibraryConfigurationException) {
                                // Configuration, authentication and non-401 API errors are
                                // rethrown, failing the chain at once and reaching the error
                                // consumer, which stops the service.
                                throw (LibraryConfigurationException) throwable;
                            } else if (throwable instanceof GarvidorAuthenticationError) {
                                throw (GarvidorAuthenticationError) throwable;
                            } else if (throwable instanceof GarvidorApiException
                                    && (((GarvidorApiException) throwable).getHttpStatus() != 401)) {
                                throw (GarvidorApiException) throwable;
                            } else {
                                // simply retry
                            }
                            return attempt;
                        }
                )
                        .flatMap(i -> {
                            // Back-off grows quadratically: attempts 1 to 4 wait 1, 4, 9 and 16
                            // seconds.
                            int delay = i * i;
                            Timber.d("MessagingService onStartSubscription delay retry by " + delay + " second(s)");
                            return Observable.timer(delay, TimeUnit.SECONDS, Schedulers.computation());
                        })
                )
                .doOnComplete(this::stopSelf)
                .subscribeOn(Schedulers.io())
                .subscribe(params -> {
                    // Reached only after isCheckNeeded passed, so connect is called when the
                    // manager was neither connecting nor connected.
                    connectionManager.connect();
                    Timber.d("MessagingService onStartSubscription started successfully! StartParams: %s", params);
                }, throwable -> {
                    Timber.e(throwable, "MessagingService onStartSubscription error: %s", throwable.toString());
                    stopSelf();
                });
        subscriptions.add(onStartSubscription);

        // BACKGROUND_CHECK also feeds the start chain; here it only fetches the notification
        // template and moves the service into the foreground.
        Disposable onBackgroundCheckSubscription = intentRelay
                .filter(intent -> "com.garvidor.library.action.BACKGROUND_CHECK".equals(intent.getAction()))
                .concatMapSingle(intent -> notificationSettings.getTemplate())
                .map(this::buildStatusNotification)
                .retry()
                .subscribeOn(Schedulers.io())
                .subscribe(this::startForegroundNotification, throwable -> {
                    Timber.e(throwable, "MessagingService onBackgroundCheckSubscription error: %s", throwable.getMessage());
                    stopSelf();
                });
        subscriptions.add(onBackgroundCheckSubscription);
    }

    public static StartParams parseIntent(Intent intent) {
        StartParams params = new StartParams();
        // fromPush can only be true for a BACKGROUND_CHECK carrying the FROM_PUSH extra; a START
        // never counts as coming from a push.
        params.fromPush = "com.garvidor.library.action.BACKGROUND_CHECK".equals(intent.getAction()) && intent.getBooleanExtra("com.garvidor.library.extra.FROM_PUSH", false);
        params.identifier = intent.getStringExtra("com.garvidor.library.extra.IDENTIFIER");
        params.password = intent.getStringExtra("com.garvidor.library.extra.PASSWORD");
        return params;
    }

    /**
     * Each with* helper sets one field on the same params object and returns it, so stages share
     * state rather than copying it.
     */
    public static StartParams withAccount(StartParams params, User user) {
        params.user = user;
        return params;
    }

    public static StartParams withAuthenticatedUser(StartParams params, User user) {
        params.user = user;
        return params;
    }

    public static StartParams withRegisteredUser(StartParams params, User user) {
        params.user = user;
        return params;
    }

    public static StartParams withTokenUser(StartParams params, User user) {
        params.user = user;
        return params;
    }

    public static StartParams withBrandDomain(StartParams params, BrandDomain domain) {
        params.brandDomain = domain;
        return params;
    }

    public static StartParams withAuthenticated(StartParams params, Boolean authenticated) {
        params.authenticated = authenticated;
        return params;
    }

    public static StartParams withPushToken(StartParams params, PushPlatformToken token) {
        params.pushToken = token;
        return params;
    }

    /**
     * Carries one start request through the chain; user is replaced at several stages, and
     * brandDomain stays null when no domain is stored.
     */
    public static class StartParams {
        public User user;
        public boolean fromPush;
        public String identifier;
        public String password;
        public BrandDomain brandDomain;
        public Boolean authenticated;
        public PushPlatformToken pushToken;
    }

    private boolean isCheckNeeded(StartParams params) {
        // authenticated here holds the internet check result, never null because checkConnection
        // maps errors to false.
        return params.authenticated && !connectionManager.connecting && !connectionManager.isConnected();
    }

    private SingleSource<StartParams> logoutIfUserChanged(StartParams params) {
        // Only a live connection with an identifier in the intent is compared; if the JID's local
        // part differs or the JID is null, the session is dropped before continuing, e.g.
        // connected as alice with identifier bob disconnects first.
        if (!TextUtils.isEmpty(params.identifier) && connectionManager.isConnected()) {
            EntityFullJid fullJid = connectionManager.fullJid;
            if (!(fullJid != null && params.identifier.equals(fullJid.getLocalpart().asUnescapedString()))) {
                return connectionManager.disconnect()
                        .andThen(Single.just(params));
            }
        }
        return Single.just(params);
    }

    // Failures are handled by the retry logic of the start subscription
    public static void onAuthFailure(StartParams params, Throwable throwable) {
    }

    /**
     * Kept as a hook with no behaviour; errors still reach the outer retry because doOnError does
     * not consume them.
     */
    public static void onRegistrationFailure(StartParams params, Throwable throwable) {
    }

    public static void onTokenSyncFailure(StartParams params, Throwable throwable) {
    }

    private void removeForeground(Boolean success) {
        Timber.d("MessagingService removing foreground and system notification, background messages check isn't needed anymore.");
        // The notification is cancelled by its id as well, and the bound client, if its weak
        // reference still holds, is told foreground ended.
        stopForeground(true);
        notificationManager.cancel(3673463);
        WeakReference<ForegroundCallback> callbackRef = binder.listenerRef;
        ForegroundCallback callback = callbackRef == null ? null : callbackRef.get();
        if (callback != null) callback.foregroundStopped();
    }

    public final void startForegroundNotification(Notification notification) {
        Timber.d("MessagingService starting as foreground for com.garvidor.library.action.BACKGROUND_CHECK");
        // The status channel is created before startForeground so the notification has a channel
        // to post to.
        NotificationSettings.createStatusChannel(this);
        // startForeground runs on every background check, refreshing the notification, but the
        // removal race below is started only once.
        startForeground(3673463, notification);
        WeakReference<ForegroundCallback> listenerRef = this.binder.listenerRef;
        ForegroundCallback listener = listenerRef == null ? null : listenerRef.get();
        if (listener != null) listener.foregroundStarted();

        if (foregroundSubscription != null && !foregroundSubscription.isDisposed()) {
            return;
        }

        // Fallback: foreground mode ends 15 seconds after the race starts if nothing else wins.
        Observable<Boolean> timeoutObservable = Observable.just(true)
                .delay(15, TimeUnit.SECONDS, Schedulers.computation())
                .doOnNext(active -> Timber.d("MessagingService removing foreground. Reason: timed out!"));
        // Any emission from connectionStates, delayed by three seconds, ends foreground mode; the
        // emitted value is not inspected.
        Observable<Boolean> connectedObservable = connectionManager.connectionStates()
                .delay(3, TimeUnit.SECONDS, Schedulers.computation())
                .doOnNext(connected -> Timber.d("MessagingService removing foreground. Reason: connected 3s ago!"));
        // Debounce waits for one second with no new message, so a burst keeps foreground alive
        // until it quiets down.
        Observable<Boolean> messageObservable = messageRelay
                .map(message -> true)
                .doOnNext(message -> Timber.d("MessagingService received a message while being in foreground"))
                .debounce(1, TimeUnit.SECONDS, Schedulers.computation())
                .doOnNext(message -> Timber.d("MessagingService removing foreground. Reason: last message received 1s ago!"));

        // firstOrError takes whichever source fires first and passes it to removeForeground; the
        // remaining timers are disposed with it.
        foregroundSubscription = Observable.merge(
                timeoutObservable,
                connectedObservable,
                messageObservable
        )
                .firstOrError()
                .subscribeOn(Schedulers.computation())
                .subscribe(this::removeForeground, throwable -> Timber.e(throwable, "MessagingService stopForegroundSubscription error: %s", throwable.getMessage()));
    }

    private Notification buildStatusNotification(NotificationTemplate template) {
        // Uses the status channel with minimum priority and an ongoing flag so the service
        // notification stays unobtrusive and cannot be swiped away.
        return new NotificationCompat.Builder(this, "GARVIDOR_STATUS")
                .setContentTitle(getString(R.string.garvidor_notification_title_checking_for_messages))
                .setSmallIcon(notificationIcons.getIconResId(template))
                .setColor(template.getCircleColor())
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .build();
    }

    public final Single<Boolean> checkConnection() {
        // A false result or a failed check both report INTERNET_NOT_AVAILABLE and call stopSelf;
        // the error is then turned into false so the start chain filters this intent out instead
        // of failing.
        return connectivityStatusManager.checkInternetAvailable()
                .doOnEvent((isConnected, throwable) -> {
                    if (!Boolean.TRUE.equals(isConnected)) {
                        // No internet, or a failed check, ends the service after the connection
                        // error is reported.
                        intentSender.sendConnectionError(new GarvidorConnectionError(GarvidorConnectionError.INTERNET_NOT_AVAILABLE));
                        stopSelf();
                    }
                })
                .onErrorReturnItem(false);
    }

    private void publishStatus(String messageUUID) {
        // Forwards the opened message's UUID to the open-message manager's subject on the io
        // thread the pipeline subscribed on.
        openMessageManager.openedMessageSubject.onNext(messageUUID);
    }
}
