/*
 * Wires the library's object graph. The constructor runs initialize once, building a provider per
 * dependency, and the getters and inject methods pull instances from them. Most providers are
 * wrapped in DoubleCheck, so each object is created on first get() and reused. timeSourceProvider,
 * statusBarNotifierProvider and modalNotifierProvider are not wrapped, so each get() returns to
 * their factories. Providers are assigned in dependency order because each factory keeps the
 * provider objects it was handed. dbManager is a DelegateFactory filled in later to close the
 * cycle between DbManager and SecureStoreManager.
 */
package app.di;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import app.api.PushHandlerFactory;
import app.api.RegistrationManager;
import app.auth.ConnectivityStatusManager;
import app.auth.ConnectivityStatusManagerFactory;
import app.foreground.ModalNotifier;
import app.foreground.ModalNotifierFactory;
import app.foreground.NotificationSettings;
import app.foreground.NotificationTextFormatter;
import app.foreground.NotificationTextFormatterFactory;
import app.foreground.StatusBarNotifier;
import app.foreground.StatusBarNotifierFactory;
import app.manager.BrandDomainManager;
import app.manager.IntentSender;
import app.manager.JidWhitelist;
import app.manager.UserManager;
import app.manager.UserManagerFactory;
import app.manifest.ManifestConfig;
import app.manifest.ManifestConfigFactory;
import app.net.AnalyticsProvider;
import app.net.ContextHolder;
import app.net.ContextHolder_Factory;
import app.net.UsageStatsHolder;
import app.receiver.api.AuthService;
import app.storage.DbManagerFactory;
import app.storage.ProfileImageStore;
import app.storage.ProfileImageStoreFactory;
import app.storage.SecureStoreManager;
import app.storage.SecureStoreManagerFactory;
import app.json.JsonMapParser;
import app.time.AccurateTimeProvider;
import app.time.AccurateTimeProvider_Factory;
import app.time.TimeSource;
import app.xmpp.ConnectionErrorHandler;
import app.xmpp.ConnectionErrorHandlerFactory;
import app.xmpp.ExtensionInitializer;
import app.xmpp.ExtensionInitializerFactory;
import app.xmpp.MessageSender;
import app.xmpp.SessionFactory;
import app.xmpp.UnackedMessageManager;
import app.xmpp.UnackedMessageManagerFactory;
import app.xmpp.XmppConnectionManager;
import app.xmpp.XmppMessageHandlerFactory;
import app.xmpp.XmppOpenMessageManager;
import app.xmpp.XmppOpenMessageManagerFactory;
import app.xmpp.XmppReceivedMessageManager;
import app.xmpp.XmppReceivedMessageManagerFactory;
import app.xmpp.inject.DefaultHelper;
import app.xmpp.inject.DefaultHelperFactory;

import com.garvidor.library.Garvidor;
import com.garvidor.library.MessagingService;
import com.garvidor.library.di.ApplicationComponent;
import com.garvidor.library.jobs.UpdatePushTokenWorker;
import com.garvidor.library.push.PushPlatformManager;
import com.garvidor.library.storage.DbManager;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.storage.models.GarvidorDbMessage_Factory_Factory;
import com.garvidor.library.util.SystemUtils;
import com.garvidor.library.xmpp.IMessageSender;
import com.google.gson.Gson;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ApplicationComponentImpl implements ApplicationComponent {

    /**
     * Wraps the Context given to the constructor; each factory that needs a Context reads it
     * through this provider.
     */
    public Provider<Context> context;

    public Provider<Gson> gson;

    /**
     * A DelegateFactory rather than a DoubleCheck: it forwards to the cached DbManager provider
     * set in initialize, and calling get() before that delegate is set fails.
     */
    public Provider<DbManager> dbManager;
    public Provider<SecureStoreManager> secureStoreManagerProvider;
    public Provider<IntentSender> intentSenderProvider;

    public Provider<NotificationManager> notificationManager;
    public Provider<ProfileImageStore> profileImageStoreProvider;
    public Provider<AccurateTimeProvider> accurateTimeProvider;
    /**
     * Not cached, so each get() goes through NetworkAdapterFactory again.
     */
    public Provider<TimeSource> timeSourceProvider;
    public Provider<GarvidorDbMessage.Factory> dbMessageFactory;
    public Provider<JidWhitelist> whitelistProvider;
    /**
     * Provides the UserManager singleton.
     */
    public Provider<UserManager> userManagerProvider;
    public Provider<BrandDomainManager> brandDomainManagerProvider;
    public Provider<DefaultHelper> defaultHelperProvider;
    public Provider<XmppConnectionManager> xmppConnectionManagerProvider;
    public Provider<XmppReceivedMessageManager> receivedMessageManagerProvider;
    public Provider<PackageManager> packageManager;
    /**
     * The app's package name, bound as a plain String and consumed by the ManifestConfig and
     * SystemUtils factories.
     */
    public Provider<String> packageName;
    public Provider<ManifestConfig> manifestConfigProvider;
    public Provider<ContextHolder> contextHolderProvider;
    public Provider<NotificationTextFormatter> notificationTextFormatterProvider;
    /**
     * Unscoped, so each get() asks StatusBarNotifierFactory again.
     */
    public Provider<StatusBarNotifier> statusBarNotifierProvider;
    public Provider<ConnectivityManager> connectivityManager;
    public Provider<ActivityManager> activityManager;
    public Provider<PowerManager> powerManager;
    public Provider<UsageStatsHolder> usageStatsHolderProvider;
    public Provider<SystemUtils> systemUtilsProvider;
    /**
     * Unscoped like the status bar notifier; each get() asks ModalNotifierFactory again.
     */
    public Provider<ModalNotifier> modalNotifierProvider;
    /**
     * Built by ConnectionManagerFactory, which also receives the received-message manager and both
     * notifier providers.
     */
    public Provider<NotificationSettings> notificationSettingsProvider;
    public Provider<PushPlatformManager> pushPlatformManagerProvider;
    public Provider<XmppOpenMessageManager> openMessageManagerProvider;
    public Provider<AnalyticsProvider> analyticsProvider;
    public Provider<AuthService> authServiceProvider;
    public Provider<RegistrationManager> registrationManagerProvider;
    public Provider<MessageSender> messageSenderProvider;
    /**
     * Cached, so the network subscription started in ConnectivityStatusManager's constructor runs
     * once per component.
     */
    public Provider<ConnectivityStatusManager> connectivityStatusManagerProvider;
    public Provider<ExtensionInitializer> extensionInitializerProvider;
    public Provider<ConnectionErrorHandler> connectionErrorHandlerProvider;
    public Provider<UnackedMessageManager> unackedMessageManagerProvider;
    /**
     * Exposes the message sender under the library's IMessageSender type through
     * MessageSenderFactory.
     */
    public Provider<IMessageSender> iMessageSenderProvider;

    /**
     * initialize only wires providers; DoubleCheck creates each cached object on its first get().
     */
    public ApplicationComponentImpl(Context context) {
        initialize(context);
    }

    @Override
    public AccurateTimeProvider getAccurateTimeProvider() {
        // Getters return whatever the provider yields; for the DoubleCheck providers that is one
        // shared instance per component.
        return this.accurateTimeProvider.get();
    }

    @Override
    public DbManager getDbManager() {
        return this.dbManager.get();
    }

    @Override
    public Gson getGson() {
        return this.gson.get();
    }

    @Override
    public IMessageSender getIMessageSender() {
        return this.iMessageSenderProvider.get();
    }

    @Override
    public PushPlatformManager getPushPlatformManager() {
        return this.pushPlatformManagerProvider.get();
    }

    @Override
    public UserManager getUserManager() {
        return this.userManagerProvider.get();
    }

    @Override
    public XmppConnectionManager getXmppConnectionManager() {
        return this.xmppConnectionManagerProvider.get();
    }

    /**
     * Left empty, so a JsonMapParser passed here receives no fields from this component.
     */
    @Override
    public void inject(JsonMapParser parser) {
    }

    /**
     * Also empty: a TimeSource passed here is returned untouched.
     */
    @Override
    public void inject(TimeSource timeSource) {
    }

    public final void initialize(final Context context) {
        // InstanceFactory hands back the same Context on every get().
        this.context = InstanceFactory.create(context);
        // Gson comes from a stateless factory singleton; DoubleCheck makes the whole graph share
        // one Gson.
        this.gson = DoubleCheck.provider(GsonFactory.InstanceHolder.INSTANCE);
        // Created empty first so SecureStoreManagerFactory can capture it. The raw Provider cast
        // lets it stand in where that factory expects another type parameter, which is checked
        // only when an instance is used.
        this.dbManager = new DelegateFactory<>();
        this.secureStoreManagerProvider = DoubleCheck.provider(new SecureStoreManagerFactory(this.context, this.gson, (Provider) this.dbManager));
        // Setting the delegate closes the loop: DbManager takes SecureStoreManager and
        // SecureStoreManager takes DbManager, and both end up with the same cached instances. No
        // get() on dbManager may run before this call.
        DelegateFactory.setDelegate(this.dbManager, DoubleCheck.provider(new DbManagerFactory(this.context, this.secureStoreManagerProvider,
                this.gson)));
        this.intentSenderProvider = DoubleCheck.provider(new IntentSenderFactory(this.context));
        this.notificationManager = DoubleCheck.provider(new NotificationManagerFactory(this.context));
        this.profileImageStoreProvider = DoubleCheck.provider(new ProfileImageStoreFactory(this.context));
        this.accurateTimeProvider = DoubleCheck.provider(AccurateTimeProvider_Factory.InstanceHolder.INSTANCE);
        this.timeSourceProvider = new NetworkAdapterFactory(this.accurateTimeProvider);
        this.dbMessageFactory = DoubleCheck.provider(GarvidorDbMessage_Factory_Factory.create(this.profileImageStoreProvider, this.timeSourceProvider));
        this.whitelistProvider = DoubleCheck.provider(new JidListFactory(this.gson));
        // UserManager and several later factories receive dbManager through raw casts. Because of
        // erasure, a type mismatch would surface only as a ClassCastException when the value is
        // used.
        this.userManagerProvider = DoubleCheck.provider(new UserManagerFactory((Provider) this.dbManager));
        this.brandDomainManagerProvider = DoubleCheck.provider(new BrandDomainManagerFactory((Provider) this.dbManager));
        this.defaultHelperProvider = DoubleCheck.provider(DefaultHelperFactory.InstanceHolder.INSTANCE);
        // SessionFactory builds XmppConnectionManager from the whitelist, user, brand-domain,
        // helper and intent providers, so all five must already be assigned.
        this.xmppConnectionManagerProvider = DoubleCheck.provider(new SessionFactory(this.whitelistProvider, this.userManagerProvider,
                this.brandDomainManagerProvider, this.defaultHelperProvider, this.intentSenderProvider));
        this.receivedMessageManagerProvider = DoubleCheck.provider(new XmppReceivedMessageManagerFactory(this.dbMessageFactory,
                this.xmppConnectionManagerProvider, (Provider) this.dbManager, this.intentSenderProvider, this.timeSourceProvider));
        this.packageManager = DoubleCheck.provider(new PackageManagerFactory(this.context));
        this.packageName = DoubleCheck.provider(new PackageNameFactory(this.context));
        this.manifestConfigProvider = DoubleCheck.provider(new ManifestConfigFactory(this.packageManager, this.packageName));
        this.contextHolderProvider = DoubleCheck.provider(new ContextHolder_Factory(this.context));
        this.notificationTextFormatterProvider = DoubleCheck.provider(new NotificationTextFormatterFactory(this.contextHolderProvider,
                this.profileImageStoreProvider));
        // Left unscoped; the notification settings wiring below receives this provider rather than
        // a single notifier.
        this.statusBarNotifierProvider = new StatusBarNotifierFactory(this.context, this.notificationManager,
                this.manifestConfigProvider, this.notificationTextFormatterProvider);
        this.connectivityManager = DoubleCheck.provider(new ConnectivityManagerFactory(this.context));
        this.activityManager = DoubleCheck.provider(new ActivityManagerFactory(this.context));
        this.powerManager = DoubleCheck.provider(new PowerManagerFactory(this.context));
        this.usageStatsHolderProvider = DoubleCheck.provider(new UsageStatsHelperFactory(this.context));
        // SystemUtils takes eight providers, so the system-service providers just above must be
        // assigned first.
        this.systemUtilsProvider = DoubleCheck.provider(new SystemUtilsFactory(this.context, this.packageManager, this.packageName,
                this.manifestConfigProvider, this.connectivityManager, this.activityManager, this.powerManager, this.usageStatsHolderProvider));
        this.modalNotifierProvider = new ModalNotifierFactory(this.context, this.notificationTextFormatterProvider,
                this.systemUtilsProvider);
        this.notificationSettingsProvider = DoubleCheck.provider(new ConnectionManagerFactory(this.receivedMessageManagerProvider,
                (Provider) this.dbManager, this.statusBarNotifierProvider, this.modalNotifierProvider));
        // Wired after notificationSettingsProvider and the text formatter, both of which it takes
        // as providers.
        this.pushPlatformManagerProvider = DoubleCheck.provider(new PushPlatformManagerFactory(this.context, (Provider) this.dbManager, this.intentSenderProvider,
                this.notificationManager, this.notificationSettingsProvider, this.notificationTextFormatterProvider, this.userManagerProvider));
        this.openMessageManagerProvider = DoubleCheck.provider(new XmppOpenMessageManagerFactory(this.xmppConnectionManagerProvider,
                (Provider) this.dbManager, this.timeSourceProvider, this.intentSenderProvider));
        // Analytics settings are built from dbManager by PreferenceBackedFactory and then passed
        // to the AuthService client factory.
        this.analyticsProvider = DoubleCheck.provider(new PreferenceBackedFactory((Provider) this.dbManager));
        this.authServiceProvider = DoubleCheck.provider(new ApiClientFactory(this.context, this.gson, this.analyticsProvider));
        // RegistrationManager comes from PushHandlerFactory and needs the auth, push platform and
        // XMPP providers assigned above.
        this.registrationManagerProvider = DoubleCheck.provider(new PushHandlerFactory(this.userManagerProvider, this.manifestConfigProvider,
                this.pushPlatformManagerProvider, this.authServiceProvider, this.xmppConnectionManagerProvider, this.brandDomainManagerProvider,
                this.intentSenderProvider, this.context));
        // dbManager is passed twice and fills two parameter slots of XmppMessageHandlerFactory.
        this.messageSenderProvider = DoubleCheck.provider(new XmppMessageHandlerFactory(this.xmppConnectionManagerProvider, (Provider) this.dbManager,
                this.intentSenderProvider, (Provider) this.dbManager, this.userManagerProvider, this.authServiceProvider, this.registrationManagerProvider));
        // The manager's constructor starts its network subscription, so that happens on the first
        // get(), not here.
        this.connectivityStatusManagerProvider = DoubleCheck.provider(new ConnectivityStatusManagerFactory(this.context, this.intentSenderProvider));
        this.extensionInitializerProvider = DoubleCheck.provider(ExtensionInitializerFactory.InstanceHolder.INSTANCE);
        // ConnectionErrorHandler takes the connectivity status provider, so it must be assigned
        // after it.
        this.connectionErrorHandlerProvider = DoubleCheck.provider(new ConnectionErrorHandlerFactory(this.xmppConnectionManagerProvider,
                this.userManagerProvider, this.connectivityStatusManagerProvider, this.intentSenderProvider));
        this.unackedMessageManagerProvider = DoubleCheck.provider(new UnackedMessageManagerFactory((Provider) this.dbManager,
                this.xmppConnectionManagerProvider, this.openMessageManagerProvider));
        this.iMessageSenderProvider = DoubleCheck.provider(new MessageSenderFactory(this.messageSenderProvider));
    }

    /**
     * Fills Garvidor's fields from the providers, with the single DbManager instance serving as
     * message storage, preference storage and sent-message manager. The first get() on a provider
     * here may build that object and its dependencies.
     */
    private Garvidor injectGarvidor(Garvidor instance) {
        instance.pushPlatformManager = this.pushPlatformManagerProvider.get();
        instance.messageStorage = this.dbManager.get();
        instance.preferenceStorage = this.dbManager.get();
        instance.sentMessagesManager = this.dbManager.get();
        instance.messageOpenedRelay = this.openMessageManagerProvider.get();
        instance.messageQueue = this.profileImageStoreProvider.get();
        instance.userManager = this.userManagerProvider.get();
        instance.cacheManager = this.brandDomainManagerProvider.get();
        instance.secureCredentialsStore = this.secureStoreManagerProvider.get();
        instance.systemUtils = this.systemUtilsProvider.get();
        instance.appConfig = this.manifestConfigProvider.get();
        instance.sessionManager = this.registrationManagerProvider.get();
        instance.coreService = this.xmppConnectionManagerProvider.get();
        instance.messageSender = this.messageSenderProvider.get();
        instance.serviceController = this.intentSenderProvider.get();
        instance.notificationSettings = this.notificationSettingsProvider.get();
        // The result is discarded; because the provider is cached, this returns the
        // PushPlatformManager already assigned above and creates nothing new.
        this.pushPlatformManagerProvider.get();
        return instance;
    }

    @Override
    public void inject(Garvidor garvidor) {
        injectGarvidor(garvidor);
    }

    /**
     * Resolving connectivityStatusManagerProvider here can be what first builds
     * ConnectivityStatusManager and starts its network watch, if nothing fetched it earlier.
     */
    private MessagingService injectMessagingService(MessagingService instance) {
        instance.notificationManager = this.notificationManager.get();
        instance.userManager = this.userManagerProvider.get();
        instance.brandDomainProvider = this.brandDomainManagerProvider.get();
        instance.connectivityStatusManager = this.connectivityStatusManagerProvider.get();
        instance.notificationSettings = this.notificationSettingsProvider.get();
        instance.notificationIcons = this.notificationTextFormatterProvider.get();
        instance.registrationManager = this.registrationManagerProvider.get();
        instance.extensionInitializer = this.extensionInitializerProvider.get();
        instance.connectionErrorHandler = this.connectionErrorHandlerProvider.get();
        instance.openMessageManager = this.openMessageManagerProvider.get();
        instance.receivedMessageManager = this.receivedMessageManagerProvider.get();
        instance.pushPlatformManager = this.pushPlatformManagerProvider.get();
        instance.connectionManager = this.xmppConnectionManagerProvider.get();
        instance.unackedMessageManager = this.unackedMessageManagerProvider.get();
        instance.messageSender = this.messageSenderProvider.get();
        instance.intentSender = this.intentSenderProvider.get();
        return instance;
    }

    @Override
    public void inject(MessagingService messagingService) {
        injectMessagingService(messagingService);
    }

    /**
     * Receives the same UserManager and RegistrationManager singletons as Garvidor and
     * MessagingService.
     */
    private UpdatePushTokenWorker injectUpdatePushTokenWorker(UpdatePushTokenWorker instance) {
        instance.userManager = this.userManagerProvider.get();
        instance.registrationManager = this.registrationManagerProvider.get();
        return instance;
    }

    @Override
    public void inject(UpdatePushTokenWorker updatePushTokenWorker) {
        injectUpdatePushTokenWorker(updatePushTokenWorker);
    }

}
