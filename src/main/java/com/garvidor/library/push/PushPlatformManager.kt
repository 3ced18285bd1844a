/*
 * Chooses one push platform among the installed adapters, caches push tokens per platform, and
 * reacts to token refreshes and wakeup pushes. installMobileServicesAdapters must run first,
 * because it fixes the priority order and initializes each adapter. electAvailableAdapter asks the
 * adapters in that order whether they are available and keeps the first one. Token lookups then go
 * through the elected adapter and fill the cache on demand. A refreshed token for the elected
 * platform schedules a network-bound upload worker, and a wakeup starts the background message
 * check unless a connection is already active or starting.
 */
package com.garvidor.library.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.foreground.NotificationSettings
import app.foreground.NotificationTextFormatter
import app.manager.IntentSender
import app.manager.UserManager
import com.garvidor.library.Garvidor
import com.garvidor.library.IGarvidorMobileServicesAdapter
import com.garvidor.library.R
import com.garvidor.library.exceptions.PushServicesException
import com.garvidor.library.jobs.UpdatePushTokenWorker
import com.garvidor.library.notifications.NotificationTemplate
import com.garvidor.library.push.models.PushPlatformToken
import com.garvidor.library.push.models.PushPlatformType
import com.garvidor.library.storage.IPreferenceStorage
import com.garvidor.library.util.Strings
import com.google.common.base.Optional
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

@Singleton
open class PushPlatformManager @Inject constructor(
    private val context: Context,
    private val preferenceStorage: IPreferenceStorage,
    private val intentSender: IntentSender,
    private val notificationManager: NotificationManager,
    private val templateSource: NotificationSettings,
    private val iconResolver: NotificationTextFormatter,
    private val userRepository: UserManager
) {
    /**
     * Null until electAdapter runs and never reset here, so once it is set, electAvailableAdapter
     * completes at once.
     */
    private var electedAdapter: IGarvidorMobileServicesAdapter? = null
    private val adaptersByType: HashMap<PushPlatformType, IGarvidorMobileServicesAdapter> =
        hashMapOf()
    /**
     * Install order, used as priority; the platform at index 0 supplies the fallback error when no
     * adapter is available and none reported a resolvable error.
     */
    private val platformOrder: ArrayList<PushPlatformType> = arrayListOf()

    /**
     * Starts with an empty map, so value is never null and the !! reads hold. Writers put into the
     * current map and push it again, which wakes subscribers of getToken(type).
     */
    private val tokens =
        BehaviorRelay.createDefault<HashMap<PushPlatformType, PushPlatformToken>>(hashMapOf())

    /**
     * Posted on the GARVIDOR_STATUS channel, which handleWakeup creates just before.
     */
    private fun buildStatusNotification(template: NotificationTemplate): Notification {
        return NotificationCompat.Builder(
            context,
            "GARVIDOR_STATUS"
        ).setContentTitle(context.getString(R.string.garvidor_notification_title_checking_for_messages))
            .setSmallIcon(iconResolver.getIconResId(template))
            .setColor(template.circleColor)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

            .build()
    }

    /**
     * Example: with GMS elected and a non-blank cached GMS token, that token is returned without
     * asking the adapter. With a blank or missing token, the adapter is asked and its result is
     * cached. With nothing elected, a NONE token with an empty string is returned.
     */
    private fun currentTokenSource(): SingleSource<PushPlatformToken> {
        return electedAdapter?.let { adapter ->
            val adapterToken = tokens.value!![adapter.pushPlatformType]
            if (adapterToken != null &&
                !Strings.isEmptyOrWhitespace(adapterToken.pushToken)
            ) {
                Single.defer { Single.just(adapterToken) }
            } else {
                electedAdapter!!.getPushServiceToken(context)
                    .doOnSuccess { pushPlatformToken: PushPlatformToken ->
                        storeToken(
                            pushPlatformToken
                        )
                    }.observeOn(Schedulers.io())
            }
        } ?: Single.just(PushPlatformToken(PushPlatformType.NONE, ""))
    }

    open fun handleRefreshedToken(token: PushPlatformToken) {
        // The token is cached before any check, so even a token for a platform that is not elected
        // is available to getToken(type).
        tokens.accept(tokens.value!!.apply { put(token.platformType, token) })

        val user = try {
            userRepository.loadUser().toSingle().blockingGet()
        } catch (e: Exception) {
            null
        }

        // A failed or empty user load counts as no user, and nothing is uploaded.
        user?.let { u ->
            if (u.id != 0) {
                // blockingGet on a Completable returns the error, or null on success. A failed
                // election ends the method, and the failure has already been passed to the
                // election callback.
                val e = electAvailableAdapter().blockingGet()
                if (e != null) return
                if (electedAdapter == null || token.platformType != electedAdapter!!.pushPlatformType) return

                // Marks the token as unsent before the worker runs. An IllegalStateException here
                // counts as success; any other error is logged and nothing is scheduled.
                val error =
                    userRepository.setPushTokenSentToServer(false).ignoreElement()
                        .onErrorComplete { it is IllegalStateException }
                        .blockingGet()
                if (error != null) {
                    Timber.e(error, Strings.nullToEmpty(error.message))
                } else {
                    Timber.d("GarvidorWorkManager starting UpdatePushTokenWorker")
                    val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                    // Example: exponential backoff from 10000 ms waits about 10 s, 20 s, 40 s
                    // between retries. The worker reads the platform id under ppt and the token
                    // under pt.
                    val request = OneTimeWorkRequest.Builder(UpdatePushTokenWorker::class.java)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS)
                        .setInputData(
                            Data.Builder()
                                .putInt("ppt", token.platformType.id)
                                .putString("pt", token.pushToken)
                                .build()
                        )
                        .build()
                    // The unique name with REPLACE means a newer token replaces a pending upload
                    // of an older one.
                    WorkManager.getInstance(context)
                        .enqueueUniqueWork("UpdatePushToken", ExistingWorkPolicy.REPLACE, request)
                }
            }
        }
    }

    /**
     * Elects the first available adapter and does nothing once one is elected or none are
     * installed. If none is available, it reports the first user-resolvable error in priority
     * order, or else the error of the top-priority platform, or a NoSuchElementException when no
     * platform raised one. Failures are passed to the election callback.
     */
    open fun electAvailableAdapter(): Completable {
        return if (electedAdapter == null && adaptersByType.isNotEmpty()) {
            val errorMap = HashMap<PushPlatformType, PushServicesException>()

            // Each platform maps to an Optional. It is absent when no adapter is registered, when
            // isAvailable emits false, or when it fails, and in that last case the exception is
            // recorded first.
            Observable.fromIterable(platformOrder).flatMapSingle { type ->
                val adapter = adaptersByType[type] ?: return@flatMapSingle Single.just(
                    Optional.absent<IGarvidorMobileServicesAdapter>()
                )
                adapter.isAvailable(context).filter { b -> b }
                    .map { Optional.of(adapter) }
                    .doOnError {
                        // The cast relies on adapters reporting unavailability with
                        // PushServicesException, as GarvidorGms.isAvailable does.
                        errorMap.put(adapter.pushPlatformType, it as PushServicesException)
                    }.onErrorComplete().toSingle(Optional.absent())
            }
                .filter { it.isPresent }
                .map { it.get() }
                .firstElement()
                .switchIfEmpty(Single.fromPublisher { subscriber ->
                    for (type in platformOrder) {
                        // Example: with order GMS then HMS, where GMS failed with a non-resolvable
                        // error and HMS with a resolvable one, the HMS error is emitted.
                        val e = errorMap[type]
                        if (e != null && e.isUserResolvable()) {
                            subscriber.onError(e)
                            return@fromPublisher
                        }
                    }
                    // platformOrder is non-empty here because adaptersByType was checked. A top
                    // platform that emitted false rather than an error leaves no entry, which
                    // gives the NoSuchElementException.
                    subscriber.onError(errorMap[platformOrder[0]] ?: NoSuchElementException("No push platform is available"))
                })
                .flatMap(::electAdapter)
                .doOnError(::notifyElectionFailure)
                .ignoreElement()
        } else Completable.complete()
    }

    private fun electAdapter(adapter: IGarvidorMobileServicesAdapter): Single<IGarvidorMobileServicesAdapter> {
        Timber.d(
            "PushPlatformManager - Elected mobile services provider: %s",
            adapter.pushPlatformType.name
        )
        electedAdapter = adapter
        // Example: with no stored value the default NONE differs from GMS, so the app gets
        // success(GMS) and GMS is saved. A later election of GMS reports nothing.
        Garvidor.getInstance().pushPlatformElectionCallback?.let { callback ->
            return preferenceStorage.getPreference(
                "LAST_PUSH_PLATFORM",
                PushPlatformType::class.java
            )
                .toSingle(PushPlatformType.NONE).flatMap { lastElectedPushPlatform ->
                    if (lastElectedPushPlatform != adapter.pushPlatformType) {
                        Timber.d("PushPlatformManager - Notify app about mobile services provider change")
                        callback.success(adapter.pushPlatformType)
                        preferenceStorage.putPreference(
                            "LAST_PUSH_PLATFORM",
                            adapter.pushPlatformType
                        ).map { adapter }
                    } else Single.just(adapter)
                }
        } ?: return Single.just(adapter)
    }

    fun resolveToken(): Single<PushPlatformToken> {
        return Single.defer(::currentTokenSource)
    }

    internal open fun storeToken(token: PushPlatformToken) {
        tokens.accept(tokens.value!!.apply { put(token.platformType, token) })
    }

    private fun notifyElectionFailure(e: Throwable) {
        Timber.d(
            "PushPlatformManager - Mobile services provider failed: %s",
            Strings.nullToEmpty(e.message)
        )
        // Receives every election error, including a failure while saving the last platform.
        Garvidor.getInstance().pushPlatformElectionCallback?.failure(e)
    }

    open fun getElectedPlatformType(): Single<PushPlatformType> {
        return Single.just(electedAdapter?.pushPlatformType ?: PushPlatformType.NONE)
    }

    open fun getMobileServicesAdapters(): Collection<IGarvidorMobileServicesAdapter> {
        return adaptersByType.values
    }

    /**
     * Election runs first, so a failed election fails this Single before any token is looked up.
     */
    open fun getToken(): Single<PushPlatformToken> =
        electAvailableAdapter().andThen(resolveToken())

    open fun getToken(type: PushPlatformType): Single<PushPlatformToken> {
        // The relay never completes, so this waits until a non-empty token for the type is stored
        // instead of failing.
        return tokens.filter { m -> m.containsKey(type) && !TextUtils.isEmpty(m[type]!!.pushToken) }
            .map { m -> m[type]!! }.firstOrError()
    }

    open fun handleWakeup() {
        val garvidorIsConnecting = Garvidor.getInstance().isConnecting
        val garvidorIsRunning = Garvidor.getInstance().isRunning
        val garvidorIsDisconnecting = Garvidor.getInstance().isDisconnecting

        // Example: running but disconnecting falls through and starts a new check, while
        // connecting, or running without disconnecting, returns at once.
        if (garvidorIsConnecting || (garvidorIsRunning && !garvidorIsDisconnecting)) {
            // already connected or connecting
            return
        }

        val user = try {
            userRepository.loadUser().toSingle().blockingGet()
        } catch (e: Exception) {
            null
        }

        user?.let {
            // Start the background check for messages
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                try {
                    // On Android P and higher, post a low-priority status notification first
                    NotificationSettings.createStatusChannel(context)
                    // Blocks for the template; any failure while posting is only logged, and the
                    // background check is still attempted.
                    val statusNotification = templateSource.getTemplate().map(::buildStatusNotification).blockingGet()
                    notificationManager.notify(3673463, statusNotification)
                } catch (e: Exception) {
                    Timber.w(e, "PushPlatformManager error: %s", e.message)
                }
            }
            val foregroundServiceStarted = intentSender.startBackgroundCheck(true)
            // Removes the status notification posted above, matched by the same id, when the check
            // could not start.
            if(!foregroundServiceStarted){
                notificationManager.cancel(3673463)
            }
        }
    }

    open fun <T : IGarvidorMobileServicesAdapter> installMobileServicesAdapters(adapters: List<T>) {
        // A second install throws once any adapter is registered.
        if (adaptersByType.isNotEmpty() || platformOrder.isNotEmpty()) {
            throw IllegalStateException("Mobile services adapters have already been installed!")
        }
        adapters.forEach { adapter ->
            adaptersByType[adapter.pushPlatformType] = adapter
            platformOrder.add(adapter.pushPlatformType)
            // An exception from init stops the loop after this adapter has been registered, so
            // later adapters in the list are not installed.
            adapter.init()
        }
    }
}
