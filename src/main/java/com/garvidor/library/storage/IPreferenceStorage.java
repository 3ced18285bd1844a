/*
 * Declares a key-value preference store with plain and encrypted variants: reads return a Maybe
 * that is empty when nothing usable is stored, and writes and removals return Single<Boolean>.
 */
package com.garvidor.library.storage;

import io.reactivex.Maybe;
import io.reactivex.Single;

public interface IPreferenceStorage {

    Single<Boolean> flushPreferences();

    <T> Maybe<T> getEncryptedPreference(String key, Class<T> type);

    <T> Maybe<T> getPreference(String key, Class<T> type);

    <T> Single<Boolean> putEncryptedPreference(String key, T value);

    <T> Single<Boolean> putPreference(String key, T value);

    Single<Boolean> removeEncryptedPreference(String key);

    Single<Boolean> removePreference(String key);

}
