package app.api

import android.content.Context
import androidx.work.WorkManager
import app.manager.BrandDomainManager
import app.manager.IntentSender
import app.manager.UserManager
import app.manifest.ManifestConfig
import app.receiver.api.AuthService
import app.xmpp.XmppConnectionManager
import com.garvidor.library.apiclient.models.registration.RegistrationResponse
import com.garvidor.library.apiclient.models.user.BrandDomain
import com.garvidor.library.apiclient.models.user.OAuth2Settings
import com.garvidor.library.apiclient.models.user.User
import com.garvidor.library.exceptions.GarvidorAuthenticationError
import com.garvidor.library.exceptions.GarvidorConnectionError
import com.garvidor.library.exceptions.LibraryConfigurationException
import com.garvidor.library.exceptions.LibraryStateException
import com.garvidor.library.push.PushPlatformManager
import com.garvidor.library.push.models.PushPlatformToken
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

/**
 * Registration manager is responsible of communications with the registration api to discover the library user.
 *
 * @constructor the parameters are injected
 *
 * @property userManager the user manager
 * @property garvidorConfig contains a reference to the library configuration - see [ManifestConfig]
 * @property pushPlatformManager the push platform manager
 * @property registrationApi the apis to communicate with registration backend - see [AuthService]
 * @property sessionNotifier a reference to the session notifier - see [XmppConnectionManager]
 * @property domainApi a reference to the domain api - see [BrandDomainManager]
 * @property errorReporter the error reporter - see [IntentSender]
 * @property appContext application context
 */
@Singleton
open class RegistrationManager @Inject constructor(
    var userManager: UserManager,
    var garvidorConfig: ManifestConfig,
    val pushPlatformManager: PushPlatformManager,
    val registrationApi: AuthService,
    val sessionNotifier: XmppConnectionManager,
    val domainApi: BrandDomainManager,
    var errorReporter: IntentSender,
    var appContext: Context
) {
    /**
     * Store the brand domain taken from the registration response.
     *
     * @param externalUser the registration response
     * @return the same registration response after the storing operation of the domain
     */
    fun storeBrandDomain(
        externalUser: RegistrationResponse
    ): Single<RegistrationResponse> {
        // setDomain's own result is dropped, and the same registration response is passed on so
        // the register chain can keep using it.
        return domainApi.setDomain(BrandDomain.fromRegistrationResponse(externalUser))
            .map { externalUser }
    }

    /**
     * Tell the server that the device token has been updated and we need to inform it.
     *
     * @param user the current user that needs to be updated
     * @param pushToken the new [PushPlatformToken] wrapping the newly assigned token and platform
     * @return the updated user after the update operation has been completed
     */
    open fun updatePushToken(user: User, pushToken: PushPlatformToken): Single<User> {
        Timber.d("Registration updating push token.")
        // The sent-to-server flag is set only after the API call succeeds, and the stored token is
        // updated after that. Any failure is reported and then still passed to the caller.
        return registrationApi.changePushToken(user.id, pushToken, user.accessToken)
            .flatMap { userManager.setPushTokenSentToServer(true) }
            .flatMap { userManager.updatePushToken(pushToken) }
            .doOnSuccess { cancelPushTokenWork(it) }
            .doOnError { reportError(it, "updatePushToken") }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Cancels the pending push token update work once the push token has
     * been successfully sent to the registration API.
     *
     * @param updatedUser the updated user
     */
    private fun cancelPushTokenWork(updatedUser: User) {
        Timber.d("Registration push token updated successfully")
        // This cancels only work enqueued under this exact unique name, so the name must stay in
        // step with the enqueuing side.
        WorkManager.getInstance(appContext).cancelUniqueWork(
            "UpdatePushToken"
        )
    }

    /**
     * Start the registration of a new user.
     * The registration response is used to store the brand domain and to update the stored user,
     * then the user is logged in with OAuth and the session is connected.
     *
     * Check method call result, you can catch [GarvidorAuthenticationError] error that provide details on the intent to login.
     *
     * @param identifier the identifier of your user for your system.
     * @param password the password identifying your user.
     * @return a [User] instance, with all the information required to start signal.
     */
    open fun register(
        identifier: String,
        password: String
    ): Single<User> {
        Timber.d("Registration starting. identifier: %s", identifier)
        isRegistering = true
        val appKey: String
        // A missing app key comes back as an error Single instead of a thrown exception, so
        // callers handle it inside the stream.
        appKey = try {
            garvidorConfig.getAppKey()
        } catch (e: LibraryConfigurationException) {
            isRegistering = false
            return Single.error(e)
        }
        // The steps run in order: platform type, server registration, brand domain, stored user,
        // OAuth login, then connect. The reportError below sees only errors from the first two
        // steps, and loginWithOAuth reports its own.
        return pushPlatformManager.getElectedPlatformType()
            .flatMap { pushType ->
                registrationApi.register(
                    pushType,
                    appKey,
                    identifier,
                    password
                )
            }
            .doOnError { reportError(it, "register") }
            .flatMap {
                storeBrandDomain(it)
            }
            .flatMap { userManager.updateRegistration(it) }
            .flatMap { loginWithOAuth(it) }
            .doOnSuccess {
                Timber.d("Registration started and authenticated successfully")
                // The session connects only after the OAuth login has stored a fresh access token.
                sessionNotifier.connect(
                )
                isRegistering = false
            }
            .doOnError {
                isRegistering = false
            }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Set when register starts, and cleared when the register chain either succeeds or fails.
     */
    @JvmField
    var isRegistering = false

    /**
     * Authentication errors may clear stored state before they are forwarded. blockingGet makes
     * the clearing finish first, and it runs on the calling thread. Any other error is wrapped as
     * a connection error.
     */
    fun reportError(exception: Throwable, apiName: String) {
        // Reason codes not listed below leave the stored user and OAuth settings untouched.
        if (exception is GarvidorAuthenticationError) {
            // clear the stored user or the OAuth settings depending on the authentication failure reason code
            when (exception.reasonCode) {
                GarvidorAuthenticationError.REGISTRATION_NOT_FOUND_USER,
                GarvidorAuthenticationError.UPDATE_PUSH_TOKEN_NOT_FOUND_USER -> {
                    userManager.clearUser().blockingGet()
                }
                GarvidorAuthenticationError.REGISTRATION_FORBIDDEN_WRONG_AUTH,
                GarvidorAuthenticationError.UPDATE_PUSH_TOKEN_FORBIDDEN_WRONG_AUTH,
                GarvidorAuthenticationError.OAUTH_BAD_REQUEST_INVALID_CLIENT -> {
                    userManager.clearOAuth2Settings().blockingGet()
                }
            }
            errorReporter.sendAuthenticationError(exception)
            Timber.w(
                exception,
                "Can't execute '%s API', backend replied with http status code '%d' and status message '%s', reason code '%d'",
                apiName,
                exception.httpStatus,
                exception.message,
                exception.reasonCode
            )
        } else {
            // Any non-authentication failure, such as a network error, is sent as a
            // GarvidorConnectionError with code 4.
            Timber.w(exception, "Can't execute %s API, error: %s", apiName, exception.message)
            errorReporter.sendConnectionError(
                GarvidorConnectionError(
                    GarvidorConnectionError.INTERNET_NOT_AVAILABLE,
                    exception
                )
            )
        }
    }

    /**
     * Deletes the current user session.
     *
     * @param externalUser current user whose session will be deleted
     * @return true if the session has been deleted or the user has no access token
     */
    open fun deleteSession(externalUser: User): Single<Boolean> {
        val appKey: String
        appKey = try {
            garvidorConfig.getAppKey()
        } catch (e: LibraryConfigurationException) {
            return Single.error(e)
        }
        val accessToken = externalUser.accessToken
        // With no access token there is nothing to delete on the server, so this succeeds without
        // a call. Otherwise, a non-successful HTTP response gives false rather than an error.
        return if (null == accessToken) {
            Single.just(true)
        } else registrationApi.deleteSession(
            appKey,
            accessToken,
            externalUser.id
        )
            .map { it.isSuccessful }
            .doOnError { reportError(it, "deleteSession") }
    }

    /**
     * Logs in with the user's OAuth2 client credentials and stores the obtained access token.
     *
     * @param userObject The user object that owns the system credentials required for the login.
     * @return a [User] instance, with all the information required to start the signal services.
     */
    fun loginWithOAuth(
        userObject: User
    ): Single<User> {
        val oAuth2Settings: OAuth2Settings? = userObject.oAuth2Settings
        // Both the client id and the client secret are required. If either is null, the call fails
        // with LibraryStateException code 1 and makes no network request.
        if (oAuth2Settings?.clientId != null && oAuth2Settings.clientSecret != null) {
            return registrationApi.authenticate(
                oAuth2Settings.clientId!!,
                oAuth2Settings.clientSecret!!
            )
                .flatMap { userManager.updateAccessToken(it) }
                .doOnError { reportError(it, "oauth") }
        }
        return Single.error(
            LibraryStateException(
                LibraryStateException.INVALID_STATE,
                "OAuth settings unavailable"
            )
        )
    }
}
