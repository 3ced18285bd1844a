/*
 * Garvidor is a process-wide facade over the messaging library, obtained through getInstance and
 * driven through the IGarvidor methods. init builds the Dagger graph, which fills the public
 * @Inject fields, and then sets initializedRelay to true. Most other methods call checkInitialized
 * first, because those fields are null until injection. Asynchronous work is built as RxJava
 * chains that usually run on the io scheduler and report on the Android main thread through a
 * Callback. Credentials come from setUser or from the stored user. start validates them and the
 * configuration, collects non-fatal system warnings, and asks serviceController to start, while
 * stop and logout reverse that.
 */
package com.garvidor.library;

import app.di.ApplicationComponentImpl;
import app.foreground.NotificationSettings;
import app.manager.BrandDomainManager;
import app.manager.IntentSender;
import app.manager.UserManager;
import app.manifest.ManifestConfig;
import app.api.RegistrationManager;
import app.storage.ProfileImageStore;
import app.storage.SecureStoreManager;
import app.storage.UnconfirmedMessageDao;
import app.xmpp.MessageSender;
import app.xmpp.XmppConnectionManager;
import app.xmpp.XmppOpenMessageManager;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.Pager;
import androidx.paging.PagingConfig;
import androidx.paging.PagingData;
import androidx.paging.PagingDataTransforms;
import androidx.paging.rxjava2.PagingRx;

import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.di.ApplicationComponent;
import com.garvidor.library.di.GarvidorComponent;
import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.exceptions.LibraryConfigurationException;
import com.garvidor.library.exceptions.LibraryStateException;
import com.garvidor.library.exceptions.SystemConfigurationException;
import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.interfaces.IIntentProvider;
import com.garvidor.library.interfaces.RecoverableErrorCallback;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.messages.GarvidorMessageTransformation;
import com.garvidor.library.notifications.NotificationTemplate;
import com.garvidor.library.push.PushPlatformManager;
import com.garvidor.library.push.models.PushPlatformType;
import com.garvidor.library.storage.IMessageStorage;
import com.garvidor.library.storage.IPreferenceStorage;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.util.Strings;
import com.garvidor.library.util.SystemUtils;
import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import kotlinx.coroutines.CoroutineScope;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

import timber.log.Timber;

import static com.garvidor.common.Preconditions.checkArgument;
import static com.garvidor.common.Preconditions.checkNotNull;
import static com.garvidor.common.Preconditions.checkState;

/**
 * Utility class to interact with Garvidor libraries using method calls.
 */
public final class Garvidor implements IGarvidor {

    /**
     * Every entry goes to Log.d, whatever its priority. enableLog and disableLog plant and uproot
     * this one static instance, so the forest lookup matches by identity.
     */
    public final static Timber.Tree androidLogTree = new Timber.Tree() {
        @Override
        public void log(int priority, String tag, String message, Throwable t) {
            Log.d(tag,message,t);
        }
    };

    /**
     * Each of these fields is assigned by applicationComponent.inject(this) inside initDagger and
     * stays null until init has run.
     */
    @Inject
    public MessageSender messageSender;
    @Inject
    public IntentSender serviceController;
    @Inject
    public RegistrationManager sessionManager;
    @Inject
    public NotificationSettings notificationSettings;
    @Inject
    public XmppConnectionManager coreService;
    @Inject
    public PushPlatformManager pushPlatformManager;
    @Inject
    public IMessageStorage messageStorage;
    @Inject
    public IPreferenceStorage preferenceStorage;
    @Inject
    public UnconfirmedMessageDao sentMessagesManager;
    @Inject
    public XmppOpenMessageManager messageOpenedRelay;
    @Inject
    public ProfileImageStore messageQueue;
    @Inject
    public UserManager userManager;
    @Inject
    public BrandDomainManager cacheManager;
    @Inject
    public SecureStoreManager secureCredentialsStore;
    @Inject
    public SystemUtils systemUtils;
    @Inject
    public ManifestConfig appConfig;

    /**
     * Holds the single instance created lazily by getInstance.
     */
    public static Garvidor instance;

    /**
     * Holds the Dagger Application Component graph used to inject this instance.
     */
    @Nullable
    public GarvidorComponent component;

    /**
     * Set by init and passed to the notification-channel calls in setNotificationTemplate,
     * setVibrationEnabled and start.
     */
    public String channelId;

    /**
     * userIdentifier and userPassword are held only in memory here, assigned by setUser.
     * getIdentifier, getPassword and start use them ahead of the stored user whenever they are not
     * blank.
     */
    public String userIdentifier;
    public String userPassword;
    /**
     * These four are plain holders written by their setters and read back by the getters below.
     * They need no initialization, and start refuses to run while notificationIntent is null.
     */
    public GarvidorMessageTransformation messageTransformation;
    public IIntentProvider notificationIntent;
    public Callback<Boolean> secureCredentialsCallback;
    public Callback<PushPlatformType> pushPlatformElectionCallback;

    /**
     * May return null when setSecureCredentialsStoreCallback was never called or was passed null.
     */
    public Callback<Boolean> getSecureCredentialsStoreCallback() {
        return secureCredentialsCallback;
    }

    public Callback<PushPlatformType> getPushPlatformElectionCallback() {
        return pushPlatformElectionCallback;
    }

    public GarvidorMessageTransformation getMessageTransformation() {
        return messageTransformation;
    }

    public String getNotificationChannelId() {
        return channelId;
    }

    public IIntentProvider getNotificationIntent() {
        return notificationIntent;
    }

    /**
     * Reflects the last start or stop request, not the connection. It turns true in start just
     * before sendStart and false at the beginning of stop, while isRunning asks coreService
     * instead.
     */
    public boolean started;

    public static String KEY_GARVIDOR_WAKEUP = "garvidor_wake";
    /**
     * Starts out empty and is filled by the first init with the application context. Every reader
     * calls get() and must handle null, which is why several methods guard it.
     */
    public WeakReference<Context> applicationContextRef = new WeakReference<>(null);
    /**
     * Fixed pool of two threads with an unbounded queue. The 1-second keep-alive does not affect
     * core threads, so both threads stay alive. Used to map paging rows to GarvidorMessage.
     */
    public final Executor executor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * createDefault(false) gives getValue a non-null Boolean before init, so checkInitialized can
     * read it safely. Only init writes to it, and only true. Subscribers of isInitialized get the
     * latest value as soon as they subscribe.
     */
    public final BehaviorRelay<Boolean> initializedRelay = BehaviorRelay.createDefault(false);

    /**
     * Gets or creates an instance of Garvidor.
     *
     * @return the Garvidor instance
     */
    public synchronized static Garvidor getInstance() {
        // The method is static synchronized, so concurrent first calls create only one instance.
        if (instance == null) {
            instance = new Garvidor();
        }
        return instance;
    }

    /**
     * Removes the posted notification and then announces the opening, first to
     * openedMessageSubject subscribers and then to the service controller. notifyMessageOpened
     * calls this only after it has matched the message to the current user.
     */
    private void markMessageOpened(final String uuid, Boolean found) {
        Timber.d("Notifying message with uuid "+uuid+" as opened");
        final Context context = applicationContextRef.get();

        // remove the alert notification if not done
        if (context != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // The notification id is the uuid's String.hashCode(), so this cancels only a
                // notification that was posted under that same integer id.
                manager.cancel(uuid.hashCode());
            }
        }
        messageOpenedRelay.openedMessageSubject.onNext(uuid);
        serviceController.openMessage(uuid);
    }

    @Override
    public boolean disableModalNotification() {
        // Both modal setters and the status-bar setters require init, while
        // enable/disableNotifications call the settings directly.
        checkInitialized();
        notificationSettings.setModalEnabled(false);
        return true;
    }

    @Override
    public boolean disableNotifications() {
        notificationSettings.setNotificationsEnabled(false);
        return true;
    }

    @Override
    public boolean disableStatusBarNotification() {
        checkInitialized();
        notificationSettings.setStatusBarEnabled(false);
        return true;
    }

    @Override
    public boolean enableModalNotification() {
        checkInitialized();
        try {
            // The requirements are checked before the flag is written, so modal notifications are
            // switched on only when no exception is thrown.
            systemUtils.checkModalNotificationRequirements();
            notificationSettings.setModalEnabled(true);
            return true;
        } catch (LibraryConfigurationException e) {
            Timber.e(e,Strings.nullToEmpty(e.getMessage()));
            return false;
        } catch (SystemConfigurationException e) {
            // For reason code 100 the system overlay settings screen is opened instead of logging.
            // The method still returns false, so the caller has to call it again after the user
            // comes back.
            if (e.getReasonCode() == 100) {
                systemUtils.openSystemOverlaySettings();
            } else {
                Timber.e(e,Strings.nullToEmpty(e.getMessage()));
            }
            return false;
        }
    }

    @Override
    public boolean enableNotifications() {
        notificationSettings.setNotificationsEnabled(true);
        return true;
    }

    @Override
    public boolean enableStatusBarNotification() {
        checkInitialized();
        notificationSettings.setStatusBarEnabled(true);
        return true;
    }

    @Override
    public <T extends IGarvidorMobileServicesAdapter> void init(@NonNull Context context,
                                                                @NonNull final String channelId,
                                                                @NonNull List<T> adapters,
                                                                @NonNull Callback<Boolean> callback) {
        try {
            // These precondition failures happen inside the try, so they reach callback.failure
            // instead of being thrown to the caller.
            checkNotNull(context, "Context cannot be null. Use this method in you Application class and use _this_ as Context");
            checkNotNull(callback,"Callback cannot be null");
            checkNotNull(channelId,"ChannelId cannot be null");
            // Only the first stored context is kept. A later init with another context leaves it
            // unchanged as long as the referent is still alive.
            if (applicationContextRef.get() == null) {
                applicationContextRef = new WeakReference<>(context.getApplicationContext());
            }
            // Injection has to come before the relay is set and before pushPlatformManager is
            // used, because the injected fields are null until then.
            initDagger(context);
            // From this point the library counts as initialized, even if a later step in this
            // method throws and the callback receives failure.
            initializedRelay.accept(true);
            this.channelId = channelId;
            NotificationSettings.createStatusChannel(context);
            pushPlatformManager.installMobileServicesAdapters(adapters);

            // Each adapter is probed with blockingGet on the calling thread. Any error counts as
            // unavailable and is logged, and only adapters that report true install their security
            // provider.
            for (IGarvidorMobileServicesAdapter adapter : adapters) {
                boolean isAvailable = false;
                try {
                    isAvailable = adapter.isAvailable(context).blockingGet();
                } catch (Throwable error) {
                    Timber.d("Push provider %d unavailable",adapter.getPushPlatformType().getId());
                }
                if (isAvailable) {
                    adapter.installSecurityProvider(context);
                }
            }
            // Success is reported only after every adapter has been probed.
            callback.success(Boolean.TRUE);
        } catch (Exception e) {
            callback.failure(e);
        }
    }

    @NonNull
    public ApplicationComponent initDagger(@NonNull Context context) {
        // The component is built once. Later calls return the existing graph without injecting
        // again, so a second init reuses the same injected objects.
        if (component == null) {
            // context.getApplicationContext() must not be null, or the Dagger precondition throws
            // before any state changes.
            Context applicationContext = dagger.internal.Preconditions.checkNotNull(context.getApplicationContext());
            dagger.internal.Preconditions.checkBuilderRequirement(applicationContext, Context.class);
            ApplicationComponent applicationComponent = new ApplicationComponentImpl(applicationContext);
            component = applicationComponent;
            applicationComponent.inject(this);
        }
        // The field is declared as GarvidorComponent. The cast holds for a component built on the
        // line above.
        return (ApplicationComponent) component;
    }

    @Override
    public boolean isConnecting() {
        // True while either a registration is in progress or the XMPP connection is being set up.
        return sessionManager.isRegistering || coreService.connecting;
    }

    @Override
    public boolean isDisconnecting() {
        return coreService.stopped;
    }

    @Override
    public boolean isModalNotificationEnabled() {
        checkInitialized();
        // Reads the field directly. It needs init only because notificationSettings is injected.
        return notificationSettings.modalEnabled;
    }

    @Override
    public boolean isNotificationsEnabled() {
        // Reads notificationsEnabled, a different field from the one that pause and resume toggle.
        return notificationSettings.notificationsEnabled;
    }

    @Override
    public boolean isNotificationsResumed() {
        // Reports the pause state: the enabled field that pause and resume write, which is
        // independent of enable/disableNotifications.
        return notificationSettings.enabled;
    }

    @Override
    public boolean isStatusBarNotificationEnabled() {
        checkInitialized();
        return notificationSettings.statusBarEnabled;
    }

    @Override
    public boolean pauseNotifications() {
        // Writes the field directly, without going through a setter as the enable/disable methods
        // do.
        notificationSettings.enabled = false;
        return true;
    }

    @Override
    public boolean resumeNotifications() {
        notificationSettings.enabled = true;
        return true;
    }

    @Override
    public void sendFile(@NonNull Uri uri,
                         @NonNull String mimeType,
                         @Nullable String recipient,
                         @Nullable String message,
                         final @NonNull Callback<Boolean> callback) {
        // If the context reference is empty, nothing is sent and the callback is never invoked.
        checkInitialized();
        final Context applicationContext = applicationContextRef.get();
        if (applicationContext != null) {
            // The call passes message before recipient, so the order differs from this method's
            // own parameters.
            messageSender.sendFile(applicationContext, uri,mimeType,message,recipient)
                    .doOnError(throwable -> {
                        if (throwable instanceof GarvidorAuthenticationError) {
                            serviceController.sendAuthenticationError((GarvidorAuthenticationError) throwable);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callback::success,callback::failure);
        }
    }

    @Deprecated
    @Override
    public IGarvidor setAppKey(String key) {
        // Requires init. An invalid key makes checkArgument throw IllegalArgumentException to the
        // caller, and a valid one is stored as the override on appConfig.
        Timber.i("Deprecated method, set the Garvidor AppKey inside the AndroidManifest instead.");
        checkInitialized();
        checkArgument(ManifestConfig.isValidAppKey(key));
        appConfig.overrideAppKey = key;
        return this;
    }

    @Override
    public void sendFile(@NonNull String filepath,
                         @NonNull String mimeType,
                         @Nullable String recipient,
                         @Nullable String message,
                         final @NonNull Callback<Boolean> callback) {
        checkInitialized();
        try {
            // If READ_EXTERNAL_STORAGE is not declared, a LibraryConfigurationException is logged
            // and passed to failure before any sending starts.
            appConfig.requirePermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            final Context applicationContext = applicationContextRef.get();
            // Unlike the Uri variant, this one passes the context even when the weak reference is
            // empty.
            messageSender.sendFile(applicationContext, filepath,mimeType,message,recipient).toObservable()
                    .doOnError(throwable -> {
                        if (throwable instanceof GarvidorAuthenticationError) {
                            serviceController.sendAuthenticationError((GarvidorAuthenticationError) throwable);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callback::success,callback::failure);
        } catch (LibraryConfigurationException e) {
            Timber.e(e,Strings.nullToEmpty(e.getMessage()));
            callback.failure(e);
        }
    }

    @Override
    public boolean isRunning() {
        // Delegates to the XMPP connection state. started may still be true while this is false.
        return coreService.isConnected();
    }

    public final void checkInitialized() {
        // Throws IllegalStateException with the given message whenever the relay's current value
        // is false.
        checkState(initializedRelay.getValue(), "Please, initialize Garvidor.");
    }

    @Override
    public void clean(@NonNull Callback<Boolean> callback) {
        // Runs the five wipes in order: messages, user, the domain kept by cacheManager,
        // unconfirmed sent messages, and profile images.
        checkInitialized();
        checkNotNull(callback);
        final List<Single<Boolean>> singleList = new ArrayList<>();
        singleList.add(messageStorage.flushMessages());
        singleList.add(userManager.clearUser());
        singleList.add(cacheManager.removeDomain());
        singleList.add(sentMessagesManager.flushUnconfirmedSentMessages());
        // The profile-image Completable is turned into a Single that emits true, so it fits the
        // Boolean reduction.
        singleList.add(messageQueue.clearProfileImages().toSingleDefault(true));
        // Single.concat subscribes to each source only after the previous one succeeds, and reduce
        // ANDs the results. For example, results true,false,true,true,true give false. An error
        // stops the remaining steps and goes to failure.
        Single.concat(singleList)
                .reduce(true, (acc, valueToPlus) -> acc && valueToPlus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

    @Override
    public void clearMessages(@NonNull final Callback<Boolean> callback) {
        checkInitialized();
        checkNotNull(callback);
        // A smaller form of clean that keeps the user and the domain. It wipes only messages,
        // unconfirmed sent messages and profile images, in that order.
        Single.concat(messageStorage.flushMessages(),
                sentMessagesManager.flushUnconfirmedSentMessages(),
                messageQueue.clearProfileImages().toSingleDefault(true))
                .reduce(true, (acc, valueToPlus) -> acc && valueToPlus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

    @Override
    public void countMessages(@NonNull final Callback<Integer> callback) {
        checkInitialized();
        checkNotNull(callback);
        // Takes the first count emitted. With no subscribeOn or observeOn here, the callback runs
        // on whatever thread the storage emits on. firstOrError gives an error if the source
        // completes without a value.
        messageStorage.observeMessagesCount()
                .firstOrError()
                .subscribe(callback::success, callback::failure);
    }

    @Override
    public void countUnreadMessages(@NonNull final Callback<Integer> callback) {
        checkInitialized();
        checkNotNull(callback);
        messageStorage.observeUnreadMessagesCount()
                .firstOrError()
                .subscribe(callback::success, callback::failure);
    }

    @Override
    public void countUnreadMessagesFromChannel(@NonNull String channel,
                                               @NonNull final Callback<Integer> callback) {
        checkInitialized();
        checkNotNull(channel);
        checkNotNull(callback);
        // Counts unread messages of one channel, taking the first emitted value as the other count
        // methods do.
        messageStorage.observeUnreadMessagesFromChannelCount(channel)
                .firstOrError()
                .subscribe(callback::success, callback::failure);
    }

    @Override
    public void countUnreadMessagesWithoutChannel(@NonNull final Callback<Integer> callback) {
        checkInitialized();
        checkNotNull(callback);
        messageStorage.observeUnreadMessagesWithoutChannelCount()
                .firstOrError()
                .subscribe(callback::success, callback::failure);
    }

    @Override
    public void disableLog() {
        // The contains check keeps the call idempotent. Timber.uproot throws when the tree is not
        // planted, and a second plant would duplicate output.
        if (Timber.forest().contains(androidLogTree)) {
            Timber.uproot(androidLogTree);
        }
    }

    @Override
    public boolean disableSound() {
        // Returns true right away, while the template save behind setSoundEnabled finishes
        // asynchronously.
        setSoundEnabled(false);
        return true;
    }

    @Override
    public boolean disableVibration() {
        setVibrationEnabled(false);
        return true;
    }

    @Override
    public void enableLog() {
        if (!Timber.forest().contains(androidLogTree)) {
            Timber.plant(androidLogTree);
        }
    }

    @Override
    public boolean enableSound() {
        setSoundEnabled(true);
        return true;
    }

    @Override
    public boolean enableVibration() {
        setVibrationEnabled(true);
        return true;
    }

    @Override
    public void getChannelList(@NonNull final Callback<List<String>> callback) {
        checkInitialized();
        checkNotNull(callback);
        // Takes the first channel list snapshot. Errors are logged here and still reach the
        // callback's failure.
        messageStorage.observeChannels()
                .firstOrError()
                .doOnError(error -> Timber.e(error,Strings.nullToEmpty(error.getMessage())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

    @Override
    public IGarvidor getIdentifier(@NonNull final Callback<String> callback) {
        // Works before init when setUser has supplied an identifier. Otherwise a missing init is
        // reported as a LibraryStateException through failure, not thrown.
        String identifier = null;
        if (!Strings.isEmptyOrWhitespace(userIdentifier)) {
            identifier = userIdentifier;
        } else {
            try {
                checkInitialized();
            } catch (IllegalStateException e) {
                callback.failure(new LibraryStateException(LibraryStateException.INVALID_STATE, e.getMessage(), e));
                return this;
            }
            User user = null ;
            try {
                // This is a blocking read on the caller's thread. Any load error is swallowed, so
                // a missing or unreadable user leads to success(null).
                user  = userManager.loadUser().blockingGet();
            } catch (Throwable ignore) {

            }
            if (user != null) {
                identifier = user.getIdentifier();
            }

        }
        callback.success(identifier);
        return this;
    }

    @Override
    public void getMessageById(@NonNull String uuid, @NonNull final Callback<GarvidorMessage> callback) {
        checkInitialized();
        checkNotNull(uuid);
        checkNotNull(callback);
        // toSingle turns an empty lookup into a NoSuchElementException, so an unknown uuid reaches
        // failure, not success(null).
        messageStorage.getMessageByUuid(uuid)
                .toSingle()
                .map(GarvidorMessage::create)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

    @Override
    public void getMessagesAsList(@NonNull final Callback<List<GarvidorMessage>> callback) {
        checkInitialized();
        checkNotNull(callback);
        // Takes one snapshot of all stored rows and converts each with GarvidorMessage::create
        // into a list, keeping the storage order.
        messageStorage.observeMessages()
                .firstOrError()
                .flatMap(garvidorMessages -> Observable.fromIterable(garvidorMessages)
                        .map(GarvidorMessage::create)
                        .toList())
                .doOnError(error -> Timber.e(error,Strings.nullToEmpty(error.getMessage())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

    @NonNull
    @Override
    public Flowable<PagingData<GarvidorMessage>> getMessagesAsPagingDataFlowable(@Nullable CoroutineScope coroutineScope) {
        checkInitialized();
        // Pages hold 20 items. Pager calls the factory again each time a PagingSource is
        // invalidated, so each new source comes from messageStorage.
        final Flowable<PagingData<GarvidorDbMessage>> pagingData =
                PagingRx.getFlowable(new Pager<>(new PagingConfig(20),()-> messageStorage.listPagedMessages()));
        // With a scope, the database pages are cached and shared within that scope. With null,
        // each subscription starts its own uncached pager. The conversion runs after the cache, so
        // it is repeated for each emission.
        final Flowable<PagingData<GarvidorDbMessage>> cachedFlowable =
                coroutineScope != null ? PagingRx.cachedIn(pagingData,coroutineScope) : pagingData;
        // Conversion from database rows to GarvidorMessage runs on the two-thread executor, not on
        // the collector's thread.
        return cachedFlowable.map(garvidorMessagePagingData -> PagingDataTransforms
                .map(garvidorMessagePagingData,executor,GarvidorMessage::create));
    }

    @Override
    public void getMessagesFromChannelAsList(@NonNull String channel, @NonNull final Callback<List<GarvidorMessage>> callback) {
        checkInitialized();
        checkNotNull(channel);
        checkNotNull(callback);
        messageStorage.observeMessagesFromChannel(channel)
                .firstOrError()
                .flatMap(garvidorMessages -> Observable.fromIterable(garvidorMessages)
                        .map(GarvidorMessage::create)
                        .toList())
                .doOnError(error -> Timber.e(error,Strings.nullToEmpty(error.getMessage())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

    @NonNull
    @Override
    public Flowable<PagingData<GarvidorMessage>> getMessagesFromChannelAsPagingDataFlowable(@NonNull String channel, @Nullable CoroutineScope coroutineScope) {
        checkInitialized();
        checkNotNull(channel);
        final Flowable<PagingData<GarvidorDbMessage>> pagingData =
                PagingRx.getFlowable(new Pager<>(new PagingConfig(20),()-> messageStorage.listPagedMessagesFromChannel(channel)));
        final Flowable<PagingData<GarvidorDbMessage>> cachedFlowable =
                coroutineScope != null ? PagingRx.cachedIn(pagingData,coroutineScope) : pagingData;
        return cachedFlowable.map(garvidorMessagePagingData -> PagingDataTransforms
                .map(garvidorMessagePagingData,executor,GarvidorMessage::create));
    }

    @Override
    public void getMessagesWithoutChannelAsList(@NonNull final Callback<List<GarvidorMessage>> callback) {
        checkInitialized();
        checkNotNull(callback);
        messageStorage.observeMessagesWithoutChannel()
                .firstOrError()
                .flatMap(garvidorMessages -> Observable.fromIterable(garvidorMessages)
                        .map(GarvidorMessage::create)
                        .toList())
                .doOnError(error -> Timber.e(error,Strings.nullToEmpty(error.getMessage())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

    @NonNull
    @Override
    public Flowable<PagingData<GarvidorMessage>> getMessagesWithoutChannelAsPagingDataFlowable(@Nullable CoroutineScope coroutineScope) {
        checkInitialized();
        final Flowable<PagingData<GarvidorDbMessage>> pagingData =
                PagingRx.getFlowable(new Pager<>(new PagingConfig(20),()-> messageStorage.listPagedMessagesWithoutChannel()));
        final Flowable<PagingData<GarvidorDbMessage>> cachedFlowable =
                coroutineScope != null ? PagingRx.cachedIn(pagingData,coroutineScope) : pagingData;
        return cachedFlowable.map(garvidorMessagePagingData -> PagingDataTransforms
                .map(garvidorMessagePagingData,executor,GarvidorMessage::create));
    }

    @Override
    public IGarvidor getPassword(@NonNull final Callback<String> callback) {
        // Mirrors getIdentifier. The in-memory password wins. Otherwise init is required, and a
        // missing or unreadable stored user gives success(null).
        String password = null;
        if (!Strings.isEmptyOrWhitespace(userPassword)) {
            password = userPassword;
        } else {
            try {
                checkInitialized();
            } catch (IllegalStateException e) {
                callback.failure(new LibraryStateException(LibraryStateException.INVALID_STATE, e.getMessage(), e));
                return this;
            }
            User user = null;
            try {
                user  = userManager.loadUser().blockingGet();
            } catch (Throwable ignore) {

            }
            if (user != null) {
                password = user.getPassword();
            }
        }
        callback.success(password);
        return this;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    public final boolean stopService() {
        // The result is whatever isRunning reports right after the stop request is sent. It may
        // not yet reflect the finished stop.
        Timber.d("Stopping Garvidor Service", this);
        serviceController.sendStop();
        return !isRunning();
    }

    public Observable<Boolean> isInitialized() {
        // Exposes the relay read-only as an Observable, and it replays the current flag to each
        // new subscriber.
        return initializedRelay;
    }

    @Override
    public void logout(final @NonNull Callback<Boolean> callback) {
        checkInitialized();
        checkNotNull(callback);
        // Adapts the stop callback into a Completable. Any success value counts as completion, and
        // a failure aborts the logout before any data is touched.
        Completable.fromPublisher(new Publisher<Boolean>() {
            @Override
            public void subscribe(Subscriber<? super Boolean> s) {
                stop(new Callback<Boolean>() {
                    @Override
                    public void success(Boolean newState) {
                        s.onComplete();
                    }

                    @Override
                    public void failure(Throwable exception) {
                        s.onError(exception);
                    }
                });
            }
        })
                .andThen(userManager.loadUser()
                        .switchIfEmpty(Single.error(new LibraryStateException(LibraryStateException.INVALID_STATE,
                                "No user logged")))
                        .flatMap(user -> Single.concat(new ArrayList<Single<Boolean>>() {{
                            add(messageStorage.flushMessages());
                            add(sentMessagesManager.flushUnconfirmedSentMessages());
                            add(messageQueue.clearProfileImages().toSingleDefault(true));
                            add(sessionManager.deleteSession(user));
                            add(userManager.clearUser());
                        }})
                        .reduce(true, (acc, valueToPlus) -> acc && valueToPlus)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

    @Override
    public void notifyMessageOpened(final String uuid) {
        checkInitialized();
        // Maybe.zip completes empty when either the user or the message is missing, so nothing
        // happens. The filter drops a mismatch, for example user "a" and recipient "b", so only
        // the user's own messages are marked.
        Maybe.zip(userManager.loadUser(), messageStorage.getMessageByUuid(uuid), (user, garvidorMessage) ->
                user != null
                        && garvidorMessage != null
                        && user.getIdentifier().equals(garvidorMessage.recipient()))
                .filter(aBoolean -> aBoolean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(accepted -> markMessageOpened(uuid, accepted), error ->
                        Timber.e(error, "Can't notify message opened."));
    }

    @Override
    public void rebuildSecureCredentialsStore(final @NonNull Callback<Boolean> callback) {
        // Does not call checkInitialized. It clears the stored user, then initializes the secure
        // store with the possibly empty context and a supplier of preferenceStorage. The result is
        // true only if both steps return true.
        final List<Single<Boolean>> singleList = new ArrayList<>();
        singleList.add(userManager.clearUser());
        singleList.add(secureCredentialsStore.initialize(applicationContextRef.get(),
                () -> preferenceStorage));
        Single.concat(singleList)
                .reduce(true, (acc, valueToPlus) -> acc && valueToPlus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

    @Override
    public void sendMessage(@Nullable String recipient, @NonNull String message,
                            @Nullable String channel, @NonNull final Callback<Boolean> callback) {
        checkInitialized();
        // The arguments are passed as recipient, channel, message. Authentication errors are
        // forwarded to serviceController as in sendFile.
        messageSender.send(recipient, channel, message)
                .doOnError(error -> {
                    if (error instanceof GarvidorAuthenticationError) {
                        serviceController.sendAuthenticationError((GarvidorAuthenticationError) error);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

    @Override
    public IGarvidor setDeviceAnalyticsOptIn(boolean enabled) {
        checkInitialized();
        // Fire-and-forget write on io. The method returns before the preference is saved, and the
        // outcome is only logged.
        preferenceStorage.putPreference("ANALYTICS_OPT_IN", enabled)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> Timber.d("Analytics opt in value set to: " +result),
                        error -> Timber.e(error, "Can't set analytics opt in value"));
        return this;
    }

    @Override
    public IGarvidor setMessageTransformation(GarvidorMessageTransformation messageTransformation) {
        // The plain setters need no init, so they can be configured before init is called.
        this.messageTransformation = messageTransformation;
        return this;
    }

    @Override
    public IGarvidor setNotificationIntent(IIntentProvider provider) {
        this.notificationIntent = provider;
        return this;
    }

    @Override
    public IGarvidor setNotificationTemplate(NotificationTemplate template) {
        checkInitialized();
        checkNotNull(template);
        // The channel is updated at once when a context exists, and the template save is
        // subscribed without a scheduler. The method returns before that save is confirmed.
        final Context context = applicationContextRef.get();
        if (context != null) {
            NotificationSettings.updateChannel(context, channelId, template);
        }
        notificationSettings.saveTemplate(template)
                .subscribe(notificationTemplate -> Timber.d("Notification template set to: " + template.toString()),
                        error -> Timber.e(error, "Can't set push notification template."));
        return this;
    }

    @Deprecated
    @Override
    public IGarvidor setPush(@NonNull NotificationTemplate pushTemplate) {
        Timber.w("Garvidor.setPush(NotificationTemplate) method is deprecated!");
        // Delegates unchanged, so it carries the same init and non-null requirements.
        return setNotificationTemplate(pushTemplate);
    }

    @Override
    public IGarvidor setPushPlatformElectionCallback(@NonNull Callback<PushPlatformType> platformElectionCallback) {
        pushPlatformElectionCallback = platformElectionCallback;
        return this;
    }

    @Override
    public IGarvidor setSecureCredentialsStoreCallback(@Nullable Callback<Boolean> callback) {
        secureCredentialsCallback = callback;
        return this;
    }

    @Deprecated
    @Override
    public IGarvidor setSenderId(@NonNull String s) {
        Timber.e("Deprecated method, senderId is not needed anymore.");
        // Always throws after logging, whatever the argument.
        throw new RuntimeException("Deprecated method, senderId is not needed anymore.");
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        checkInitialized();
        // Read-modify-write: the current template is copied with only soundEnabled changed and
        // saved. Only the stored template is touched here. The channel update that
        // setVibrationEnabled performs does not happen here.
        notificationSettings.getTemplate()
                .map(notificationTemplate -> NotificationTemplate.builder()
                        .fromPrototype(notificationTemplate)
                        .soundEnabled(enabled)
                        .build())
                .flatMap(notificationSettings::saveTemplate)
                .subscribe(notificationTemplate -> Timber.d("Sound enabled set to: " +enabled),
                        error -> Timber.e(error, "Can't set sound enabled."));
    }

    /**
     * Sets the user credentials to authenticate the user on Garvidor.
     *
     * @param identifier the user identifier, like an email or phone number
     * @param password a password to authenticate the user
     * @return the IGarvidor instance.
     */
    @Override
    public IGarvidor setUser(@NonNull String identifier, @NonNull String password) {
        // Blank or whitespace-only values throw IllegalArgumentException. The accepted values stay
        // in memory only and are used by the next start.
        checkArgument(!Strings.isEmptyOrWhitespace(identifier), "identifier can't be empty!");
        checkArgument(!Strings.isEmptyOrWhitespace(password), "password can't be empty!");
        this.userIdentifier = identifier;
        this.userPassword = password;

        return this;
    }

    @Override
    public void setVibrationEnabled(boolean enabled) {
        checkInitialized();
        // After saving, the map hands on the template built above rather than the saved result,
        // and that template is then applied to the notification channel on the io thread.
        notificationSettings.getTemplate()
                .map(notificationTemplate -> NotificationTemplate.builder()
                        .fromPrototype(notificationTemplate)
                        .vibrationEnabled(enabled)
                        .build())
                .flatMap(notificationTemplate -> notificationSettings.saveTemplate(notificationTemplate)
                            .map(savedTemplate -> notificationTemplate))
                .subscribeOn(Schedulers.io())
                .subscribe(notificationTemplate -> {
                            Timber.d("Vibration enabled set to: " +enabled);
                    final Context context = applicationContextRef.get();
                    if (context != null) {
                        NotificationSettings.updateChannel(context, channelId, notificationTemplate);
                    }
                        },
                        error -> Timber.e(error, "Can't set vibration enabled."));
    }

    @Override
    public void start(final @NonNull RecoverableErrorCallback<Boolean> callback) {
        try {
            // A missing init is reported through failure as LibraryStateException, and nothing
            // else runs.
            checkInitialized();
        } catch (IllegalStateException e) {
            callback.failure(new LibraryStateException(LibraryStateException.INVALID_STATE, e.getMessage(), e));
            return;
        }
        final Context context = applicationContextRef.get();

        List<Throwable> throwableList = new ArrayList<>();
        String userIdentifier = this.userIdentifier;
        String userPassword = this.userPassword;

        // If either in-memory value is empty, both are replaced from the stored user. For example,
        // identifier "x" with no password takes both fields from the stored user. A failed or
        // empty load leaves them as they were, so validation below rejects them.
        if (TextUtils.isEmpty(userIdentifier) || TextUtils.isEmpty(userPassword)) {
            User user = null;
            try {
                user = userManager.loadUser().blockingGet();
            } catch (Throwable e) {

            }
            if (user != null) {
                userIdentifier = user.getIdentifier();
                userPassword = user.getPassword();
            }
        }

        // Validation stops at the first failed rule, so the message names that rule. A password of
        // "ab" fails the length check, and "abc" passes.
        try {
            checkArgument(!TextUtils.isEmpty(userIdentifier), "Provide a valid user identifier: it cannot be empty. See setUser(…) method.");
            checkArgument(!TextUtils.isEmpty(userPassword), "Provide a valid user password: it cannot be empty. See setUser(…) method.");
            checkArgument(userPassword.length() >= 3, "Provide a valid password: it cannot be shorter than 3 chars.");
            appConfig.checkConfiguration();
            checkArgument(notificationIntent != null, "Provide a valid message notification PendingIntent provider: it cannot be null. See setNotificationIntent(…) method.");
        } catch (LibraryConfigurationException e) {
            callback.failure(e);
            return;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from checkArgument is wrapped as
            // LibraryConfigurationException INVALID_CONFIGURATION, so the callback sees one
            // exception type for configuration errors.
            callback.failure(new LibraryConfigurationException(LibraryConfigurationException.INVALID_CONFIGURATION, e.getMessage(), e));
            return;
        }

        // Hard and soft checks are kept apart. A missing permission or an adapter's
        // LibraryConfigurationException aborts through failure. Each SystemConfigurationException
        // is collected as a warning, and the start goes on.
        try {
            appConfig.requirePermission(Manifest.permission.ACCESS_NETWORK_STATE);
            appConfig.requirePermission(Manifest.permission.INTERNET);

            try {
                systemUtils.checkNotificationChannelEnabled(context,channelId);
            } catch (SystemConfigurationException e) {
                throwableList.add(e);
            }

            for (IGarvidorMobileServicesAdapter adapter : pushPlatformManager.getMobileServicesAdapters()) {
                adapter.checkRequirements(systemUtils);
            }

            try {
                systemUtils.checkMiui10PowerKeeper();
            } catch (SystemConfigurationException e) {
                throwableList.add(e);
            }

            // The checks follow the platform level: M adds app-inactive and battery-optimization
            // checks, N adds background data restrictions, and P also requires FOREGROUND_SERVICE
            // plus background execution and standby bucket checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    systemUtils.checkAppInactive();
                } catch (SystemConfigurationException e) {
                    throwableList.add(e);
                }
                try {
                    systemUtils.checkIgnoringBatteryOptimizations();
                } catch (SystemConfigurationException e) {
                    throwableList.add(e);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    systemUtils.checkBackgroundDataRestrictions();
                } catch (SystemConfigurationException e) {
                    throwableList.add(e);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appConfig.requirePermission(Manifest.permission.FOREGROUND_SERVICE);
                try {
                    systemUtils.checkBackgroundExecutionRestrictions();
                } catch (SystemConfigurationException e) {
                    throwableList.add(e);
                }
                try {
                    systemUtils.checkAppStandbyBucket();
                } catch (SystemConfigurationException e) {
                    throwableList.add(e);
                }
            }
        } catch (LibraryConfigurationException e) {
            callback.failure(e);
            return;
        }
        // Modal requirements are checked only when modal notifications are on. A configuration
        // error aborts the start, and a system error becomes one more warning.
        if (isModalNotificationEnabled()) {
            try {
                systemUtils.checkModalNotificationRequirements();
            } catch (LibraryConfigurationException e) {
                callback.failure(e);
                return;
            } catch (SystemConfigurationException e) {
                throwableList.add(e);
            }
        }
        // The flag is set and the start request sent before any warning is delivered, so the
        // warnings never block the start.
        started = true;
        serviceController.sendStart(userIdentifier,userPassword);

        // Warnings are delivered in the order they were collected. For example, failed
        // battery-optimization and background-data checks give two warning calls and then
        // success(TRUE).
        for (Throwable warning : throwableList) {
            callback.warning(warning);
        }
        callback.success(Boolean.TRUE);
    }

    @Override
    public void stop(final @NonNull Callback<Boolean> callback) {
        checkNotNull(callback);
        // The flag is cleared at once. stopService then runs on io, and its Boolean reaches
        // success on the main thread.
        started = false;
        Single.fromCallable(this::stopService)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

}
