/*
 * Declares asynchronous preference operations: insert and clear complete without a value,
 * deleteByKey reports a count, and findByKey yields at most one preference.
 */
package app.storage2;

import com.garvidor.library.storage.models.GarvidorDbPreference;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

public interface PreferenceDao {

    public abstract Completable insert(GarvidorDbPreference pref);

    public abstract Completable clear();

    public abstract Single<Integer> deleteByKey(final String key);

    public abstract Maybe<GarvidorDbPreference> findByKey(String key);
}
