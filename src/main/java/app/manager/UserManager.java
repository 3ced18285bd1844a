package app.manager;

import com.garvidor.library.apiclient.models.auth.AccessToken;
import com.garvidor.library.apiclient.models.auth.AuthResponse;
import com.garvidor.library.apiclient.models.registration.RegistrationResponse;
import com.garvidor.library.apiclient.models.user.OAuth2Settings;
import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.push.models.PushPlatformToken;
import com.garvidor.library.storage.IPreferenceStorage;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * User session manager that persists user info on IPreferenceStorage or update user registration info.
 */

@Singleton
public class UserManager {

    public IPreferenceStorage storage;
    public User currentUser;

    @Inject
    public UserManager(IPreferenceStorage storage) {
        this.storage = storage;
    }

    /**
     * Clears all user preferences saved on preference storage
     * @return Single that emits true if user session has been correctly removed
     */
    @SuppressWarnings("unchecked")
    public Single<Boolean> clearUser() {
        // Each removal runs in order through concat, and the result is true only if every key
        // reports true. If any reports false, filter empties the stream and toSingle fails with
        // NoSuchElementException, so currentUser is kept.
        final List<Single<Boolean>> sources = new ArrayList<>();
        // Both the plain and the encrypted copy are removed, because saveUser may have written
        // either one.
        sources.add(storage.removePreference("USER"));
        sources.add(storage.removeEncryptedPreference("USER_SECURE"));
        sources.add(storage.removePreference("USER_IDENTIFIER"));
        sources.add(storage.removePreference("DOMAIN"));
        sources.add(storage.removePreference("OAUTH2"));
        return Single.concat(sources)
                .all(Boolean.TRUE::equals)
                .filter(Boolean.TRUE::equals)
                .toSingle()
                .doOnSuccess(aBoolean -> currentUser = null)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Save a new AccessToken from UserAuth response if it's different from the current one
     * @param auth the AuthResponse to pick the AccessToken info from
     * @return Single that emits the User instance modified, or an error if there's no current user to modify
     */
    public synchronized Single<User> updateAccessToken(final AuthResponse auth) {
        // The access token lives inside the current user's OAuth2 settings, so there is nothing to
        // update without a loaded user.
        if (currentUser == null)
            return Single.error(new IllegalStateException("Missing user"));

        final AccessToken token = new AccessToken(auth.getAccessToken(), auth.getExpiresIn());
        // An equal token skips the write, so repeated auth responses with the same token do not
        // touch storage.
        if (!token.equals(currentUser.getOAuth2Settings().getAccessToken())) {
            currentUser.getOAuth2Settings().setAccessToken(token);
            return this.saveUser(currentUser);
        }
        // defer reads currentUser when subscribed, not when this method returns.
        return Single.defer(() -> Single.just(currentUser));
    }

    /**
     * Add a registration IDUser to User and persist the modifications to IPreferenceStorage
     * @param registrationResponse the RegistrationResponse result from a successfull registration process to Garvidor
     * @return Single that emits the User instance modified with registration result, or an error if there's no current user to modify
     */
    public Single<User> updateRegistration(final RegistrationResponse registrationResponse) {
        if (currentUser == null)
            return Single.error(new IllegalStateException("Missing user"));

        final OAuth2Settings oAuth2Settings = new OAuth2Settings(registrationResponse);

        // Builds a new User that keeps the identifier, password, push token and sent flag but
        // takes the id and OAuth2 settings from the registration. intValue narrows the id to int.
        currentUser = new User(registrationResponse.getIdUser().intValue(),
                currentUser.getIdentifier(), currentUser.getPassword(),
                currentUser.getPushToken(), currentUser.getPushTokenSentToServer(),
                oAuth2Settings);

        return this.saveUser(currentUser);
    }

    /**
     * Save a new PushPlatofrmToken to User and if different from the current one persist the modifications to IPreferenceStorage
     * @param pushToken the new PushPlatformToken
     * @return Single that emits the User instance modified, or an error if there's no current user to modify
     */
    public Single<User> updatePushToken(final PushPlatformToken pushToken) {

        if (currentUser == null)
            return Single.error(new IllegalStateException("Missing user"));

        // An unchanged token returns the user without writing to storage.
        if (!pushToken.equals(currentUser.getPushToken())) {
            currentUser.setPushToken(pushToken);

            return this.saveUser(currentUser);
        }

        return Single.defer(() -> Single.just(currentUser));
    }

    /**
     * Update the "PushTokenSentToServer" property for the current User
     * @param pushTokenSentToServer the new value for the PushTokenSentToServerProperty
     * @return Single that emits the User instance modified, or an error if there's no current user to modify
     */
    public Single<User> setPushTokenSentToServer(final boolean pushTokenSentToServer) {

        if (currentUser == null)
            return Single.error(new IllegalStateException("Missing user"));

        if (pushTokenSentToServer != currentUser.getPushTokenSentToServer()) {
            currentUser.setPushTokenSentToServer(pushTokenSentToServer);

            return this.saveUser(currentUser);
        }

        return Single.defer(() -> Single.just(currentUser));
    }

    /**
     * Loads a User from IPreferenceStorage if the preference storage contains it
     * @return the user on the preference storage or empty if no user
     */
    public Maybe<User> loadUser() {

        // A user already in memory is returned without reading storage.
        if (currentUser != null) {
            // Current user is already loaded, return it
            return Maybe.defer(() -> Maybe.just(currentUser));
        }

        // The encrypted copy is preferred. The plain "USER" copy is read when the encrypted one is
        // absent or its read fails. doOnComplete logs only when neither copy exists.
        return this.storage.getEncryptedPreference("USER_SECURE", User.class)
                .switchIfEmpty(this.storage.getPreference("USER", User.class))
                .onErrorResumeNext(this.storage.getPreference("USER", User.class))
                .doOnSuccess(loadedUser -> currentUser = loadedUser)
                .doOnComplete(() -> Timber.d("UserManager can't load User from IPreferenceStorage."))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Persist the User as is to IPreferenceStorage
     * @param user the user to persist
     * @return Single that emits the current User instance if it's able to correctly persist it to IPreferenceStorage
     */
    @SuppressWarnings("unchecked")
    public synchronized Single<User> saveUser(final User user) {
        // The identifier is also stored on its own as a plain preference.
        List<Single<Boolean>> requests = new ArrayList<>();
        requests.add(storage.putPreference("USER_IDENTIFIER", user.getIdentifier()));

        // Only an error from the encrypted write falls back to the plain "USER" key. A false
        // result does not.
        requests.add(storage.putEncryptedPreference("USER_SECURE", user)
                .onErrorResumeNext(storage.putPreference("USER", user)));

        // currentUser is replaced only when every write reports true. Otherwise the Single fails
        // with NoSuchElementException.
        return Single.concat(requests)
                .all(Boolean.TRUE::equals)    // Check that every result of the requests is true
                .filter(Boolean.TRUE::equals) // Proceed only if every result is true
                .toSingle()
                .doOnSuccess(aBoolean -> currentUser = user)
                .map(aBoolean -> currentUser)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Removes any oauth information from the user
     * @return the User instance modified, or an error if there's no current user to modify
     */
    public synchronized Single<User> clearOAuth2Settings() {
        if (currentUser == null)
            return Single.error(new IllegalStateException("Missing user"));

        currentUser.setOAuth2Settings(null);

        return this.saveUser(currentUser);
    }
}
