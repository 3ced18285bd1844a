/*
 * Adapts Google Play services and Firebase Cloud Messaging to the library's mobile services
 * adapter contract as one process-wide object. The FCM service callbacks reach handleFcmNewToken
 * and handleFcmWakeup. Each runs init lazily and then forwards to the injected
 * PushPlatformManager. init blocks until Garvidor reports that it is initialized, then has Dagger
 * fill the injection target. Availability checks and token fetches come back as RxJava Singles, so
 * the push manager can compare adapters and cache tokens.
 */
package com.garvidor.library.gms

import android.content.Context
import com.garvidor.library.Garvidor
import com.garvidor.library.IGarvidorMobileServicesAdapter
import com.garvidor.library.di.ApplicationComponent
import com.garvidor.library.exceptions.LibraryConfigurationException
import com.garvidor.library.exceptions.PushServicesException
import com.garvidor.library.push.models.PushPlatformToken
import com.garvidor.library.push.models.PushPlatformType
import com.garvidor.library.util.SystemUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.Single
import java.util.concurrent.TimeUnit

@Suppress("unused")
object GarvidorGms : IGarvidorMobileServicesAdapter {

    /**
     * Holds the injected PushPlatformManager, which stays unset until init finishes injection, so
     * every forward to the manager must come after init.
     */
    private val injectionTarget: GarvidorGmsInjectionTarget = GarvidorGmsInjectionTarget()
    private val platformType: PushPlatformType = PushPlatformType.GMS
    /**
     * Set only after injection succeeds; if init throws, this stays false and the next FCM
     * callback tries init again.
     */
    private var initialized: Boolean = false

    @Throws(LibraryConfigurationException::class)
    override fun checkRequirements(systemUtils: SystemUtils) {
        // Throws through SystemUtils when the messaging service above is not declared, since push
        // callbacks could never arrive without it.
        systemUtils.checkRequiredService(GarvidorFirebaseMessagingService::class.java.canonicalName)
    }

    /**
     * Blocks the calling thread for up to 5 seconds while waiting for Garvidor to report that it
     * is initialized. A timeout or error counts as not initialized, and then IllegalStateException
     * is thrown.
     */
    override fun init() {
        // The filter drops false values, so only a true emission ends the wait. A 5 second timeout
        // becomes an error, which onErrorReturnItem turns into false, and a stream that completes
        // without true gives the blockingFirst default of false.
        val garvidorInited = Garvidor.getInstance().isInitialized()
            .filter { it }
            .timeout(5, TimeUnit.SECONDS)
            .onErrorReturnItem(false)
            .blockingFirst(false)

        if (garvidorInited) {
            DaggerGarvidorGmsComponent.builder()
                .applicationComponent(
                    Garvidor.getInstance()
                        .component as ApplicationComponent
                )
                .build()
                .inject(
                    injectionTarget
                )
        } else {
            throw IllegalStateException("Please invoke Garvidor.getInstance().init(context) in your Application.onCreate() callback!")
        }
        initialized = true
    }

    @Throws(
        GooglePlayServicesNotAvailableException::class,
        GooglePlayServicesRepairableException::class
    )
    override fun installSecurityProvider(context: Context) {
        ProviderInstaller.installIfNeeded(context)
    }

    override fun getPushServiceToken(context: Context): Single<PushPlatformToken> {

        // Bridges the Firebase Task callback into a Single that emits one token tagged as GMS, or
        // fails with the Task's exception.
        return Single.create { singleEmitter ->

            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val firebaseToken = task.result
                        singleEmitter.onSuccess(
                            PushPlatformToken(
                                pushToken = firebaseToken,
                                platformType = platformType
                            )
                        )
                    } else {
                        singleEmitter.onError(task.exception!!)
                    }
                }
        }
    }

    override fun isAvailable(context: Context): Single<Boolean> {

        val errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        // Example: SUCCESS or SERVICE_UPDATING yields true, and every other code yields an error
        // rather than false, so callers learn of unavailability only through the error path.
        return if (errorCode == ConnectionResult.SUCCESS || errorCode == ConnectionResult.SERVICE_UPDATING) {
            // SERVICE_UPDATING is treated as available as well
            Single.just(true)
        } else {
            // Carries the raw code, its description and whether the user can resolve it;
            // PushPlatformManager records it per platform and prefers resolvable errors.
            Single.error(
                PushServicesException(
                    errorCode = errorCode,
                    platformType = pushPlatformType.name,
                    errorDesc = GoogleApiAvailability.getInstance()
                        .getErrorString(errorCode),
                    resolvable = GoogleApiAvailability.getInstance()
                        .isUserResolvableError(errorCode)
                )
            )
        }
    }

    override fun getPushPlatformType(): PushPlatformType = platformType

    fun handleFcmNewToken(refreshedToken: String) {
        // A token refresh can arrive before anything else has touched this object, so init runs
        // here and may block for up to 5 seconds.
        if (!initialized) init()
        injectionTarget.pushPlatformManager.handleRefreshedToken(
            PushPlatformToken(
                pushToken = refreshedToken,
                platformType = platformType
            )
        )
    }

    /**
     * Method to handle the remote notification. It should be invoked by the
     * FirebaseMessagingService instance.
     *
     * @param remoteMessage the [RemoteMessage] received by FCM.
     */
    fun handleFcmWakeup(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        // Payloads without the Garvidor wakeup key are ignored without initializing anything.
        if (!data.containsKey(Garvidor.KEY_GARVIDOR_WAKEUP)) {
            return
            // it was not a valid push notification from Garvidor
        }
        if (!initialized) init()
        injectionTarget.pushPlatformManager.handleWakeup()
    }
}
