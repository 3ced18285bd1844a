package app.manager;

import com.garvidor.library.apiclient.models.user.BrandDomain;
import com.garvidor.library.storage.IPreferenceStorage;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Singleton;

import timber.log.Timber;

/**
 * Keeps the BrandDomain stored in the preference storage and caches it in memory.
 */
@Singleton
public class BrandDomainManager {

    public final IPreferenceStorage storage;
    /**
     * In-memory copy of the stored domain. Null means not loaded yet or removed, so getDomain
     * falls back to storage.
     */
    public BrandDomain domain;

    public BrandDomainManager(IPreferenceStorage storage) {
        this.storage = storage;
    }

    /**
     * Removes the stored BrandDomain and clears the cached one.
     *
     * @return boolean for success
     */
    public Single<Boolean> removeDomain() {
        // The cache is cleared only when the removal emits. An error leaves the cached domain in
        // place.
        return storage.removePreference("DOMAIN")
                .doOnSuccess(removed -> domain = null);
    }

    /**
     * Returns the cached BrandDomain, or loads a valid one from the preference storage.
     *
     * @return BrandDomain object
     */
    public Maybe<BrandDomain> getDomain() {
        if (domain != null) {
            // fromCallable reads the field at subscription time, not at the time getDomain is
            // called; a domain removed by then completes empty.
            return Maybe.fromCallable(() -> domain);
        } else {
            // A stored domain that fails isValid completes empty, is logged and is not cached.
            return storage.getPreference("DOMAIN", BrandDomain.class)
                    .filter(BrandDomain::isValid)
                    .doOnSuccess(brandDomain -> domain = brandDomain)
                    .doOnComplete(() -> Timber.d("BrandDomainManager can't load BrandDomain from IPreferenceStorage."))
                    .subscribeOn(Schedulers.io());
        }
    }

    /**
     * Caches a {@link BrandDomain} and stores it in the preference storage, unless it
     * equals the cached one.
     *
     * @param newDomain BrandDomain object
     * @return BrandDomain object
     */
    public Single<BrandDomain> setDomain(BrandDomain newDomain) {
        if (domain != null && domain.equals(newDomain)) {
            return Single.just(newDomain);
        }
        // The cache takes the new value before the write runs. It changes even if the write fails
        // or is never subscribed.
        domain = newDomain;
        // Emits the written domain once the write emits, whatever boolean the write carries.
        return storage.putPreference("DOMAIN", newDomain)
                .map(success -> newDomain)
                .subscribeOn(Schedulers.io());
    }
}
