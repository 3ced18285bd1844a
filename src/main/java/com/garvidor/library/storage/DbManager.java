/*
 * Persists messages, key-value preferences and unconfirmed sent-message records in a Room
 * database, and exposes each operation as an RxJava Single, Maybe, Flowable or PagingSource. Most
 * calls build their DAO query from the database field and move subscription to the io scheduler.
 * The paging sources, the count streams and some deletes are returned as the DAO gives them.
 * Preferences are stored as strings: a String as is, any other value as Gson JSON. The encrypted
 * variants pass that string through the secure store before writing and after reading. Preference
 * reads turn every failure into an empty result, and a decryption failure also deletes the stored
 * entry.
 */
package com.garvidor.library.storage;

import android.content.Context;
import android.text.TextUtils;

import androidx.paging.PagingSource;

import app.storage.SecureStoreManager;
import app.storage.UnconfirmedMessageDao;

import com.garvidor.library.exceptions.CryptoException;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.storage.models.GarvidorDbPreference;
import com.garvidor.library.storage.models.GarvidorDbUnconfirmedSentMessage;
import com.google.gson.Gson;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class DbManager implements IMessageStorage, IPreferenceStorage, UnconfirmedMessageDao {

    /**
     * Opened once in the constructor; the DAOs used throughout the class come from it, and close
     * releases it.
     */
    public final GarvidorRoomDatabase database;
    /**
     * Encrypts values before putEncryptedPreference writes them, and decrypts them in
     * getEncryptedPreference.
     */
    public final SecureStoreManager crypto;
    /**
     * Serializes non-String preference values to JSON on write, and parses them back in
     * decodePreference.
     */
    public final Gson gson;

    @Inject
    public DbManager(Context context, SecureStoreManager secureStoreManager, Gson gson) {
        this.database = GarvidorRoomDatabase.buildDatabase(context);
        this.crypto = secureStoreManager;
        this.gson = gson;
    }

    /**
     * Mutates and returns the given list, so the list must be modifiable. List.remove(Object)
     * drops only the first null, and the empty channel is added at most once: [null, a] becomes
     * [a, ""], while [null, ""] becomes [""].
     */
    public static List<String> replaceNullChannel(List<String> channels) {
        // Replace a null channel with the empty one
        if (channels.contains(null)) {
            channels.remove(null);
            if (!channels.contains("")) {
                channels.add("");
            }
        }
        return channels;
    }

    /**
     * A String type gets the stored text unparsed, and any other type is parsed from JSON. Casting
     * valueType to Type picks the Type overload of fromJson. A null result completes empty.
     * Example: a row written by putPreference with the value 5 holds the text 5, which reads back
     * as 5 with Integer.class.
     */
    public final <T> Maybe<T> decodePreference(GarvidorDbPreference preference, Class<T> valueType) {
        T ret;
        if (String.class.equals(valueType)) {
            ret = (T) preference.value();
        } else {
            ret = gson.fromJson(preference.value(), (Type) valueType);
        }
        if (ret != null) {
            return Maybe.just(ret);
        } else {
            return Maybe.empty();
        }
    }

    /**
     * Row counts of 0 and 1 both map to true, so removing a key that was never stored still
     * reports success. Only a count above 1 yields false.
     */
    public final Single<Boolean> deletePreferenceByKey(String key) {
        return database.preferenceDao()
                .deleteByKey(key)
                .map(integer -> 0 <= integer && 1 >= integer);
    }

    /**
     * Closes the shared database that every DAO call in this class goes through.
     */
    public void close() {
        database.close();
    }

    @Override
    public Single<Integer> deleteMessage(GarvidorDbMessage message) {
        return database.messageDao().deleteMessage(message)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Boolean> deleteUnconfirmedSentMessage(String stanzaId) {
        // True only when exactly one row was deleted; an unknown stanza id deletes 0 rows and
        // gives false.
        return database.unconfirmedSentMessageDao().deleteUnconfirmedSentMessage(stanzaId)
                .map(integer -> 1 == integer);
    }

    @Override
    public Single<Boolean> existMessageWithId(String messageId) {
        // A lookup that finds nothing becomes false through toSingle(false), and any emitted
        // message maps to true.
        return getMessageById(messageId)
                .map(garvidorDbMessage -> garvidorDbMessage != null)
                .toSingle(false)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Boolean> existMessageWithUuid(String uuid) {
        // Same as existMessageWithId, but the lookup goes through getMessageByUuid.
        return getMessageByUuid(uuid)
                .map(garvidorDbMessage -> garvidorDbMessage != null)
                .toSingle(false)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Boolean> flushMessages() {
        // The DAO's completion becomes true. A failed delete surfaces as an error, never as false;
        // the two flush methods below follow the same rule.
        return database.messageDao()
                .deleteAllMessages()
                .toSingleDefault(true)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Boolean> flushPreferences() {
        return database.preferenceDao()
                .clear()
                .toSingleDefault(true)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Boolean> flushUnconfirmedSentMessages() {
        return database.unconfirmedSentMessageDao()
                .deleteAll()
                .toSingleDefault(true)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public <T> Maybe<T> getEncryptedPreference(String key, Class<T> type) {
        // Rows with a null or empty value are filtered out before decryption, so they read as
        // empty. The decrypted text is wrapped in a new preference under the same key, so
        // decodePreference can parse it like a plain one. Because onErrorComplete comes last, a
        // caller sees the same empty Maybe for a missing key, a decryption failure and a decode
        // failure.
        return database.preferenceDao()
                .findByKey(key)
                .filter(preference -> !TextUtils.isEmpty(preference.value()))
                .flatMap(encryptedPreference -> crypto
                        .decrypt(encryptedPreference.value())
                        .map(decryptedPreferenceValue -> GarvidorDbPreference.create(
                                encryptedPreference.key(),
                                decryptedPreferenceValue))
                )
                .doOnError(error -> {
                    // This handler sits before decoding, so it only sees failures from the lookup
                    // and the decryption. Only a CryptoException deletes the stored row, so the
                    // next read of an entry that cannot be decrypted finds nothing instead of
                    // failing again.
                    if (error instanceof CryptoException) {
                        // The delete is fire-and-forget. Its own error is replaced by 0, so the
                        // bare subscribe has no error to report, and the read does not wait for
                        // the delete.
                        database.preferenceDao().deleteByKey(key).onErrorReturnItem(0).subscribe();
                    }
                })
                .flatMap(decryptedPreference -> decodePreference(decryptedPreference, type))
                .doOnSuccess(value -> Timber.d("Loading encrypted " + key + " successfully"))
                .doOnError(error -> Timber.d("Loading encrypted " + key + " failed, error message: " + error.getMessage()))
                .onErrorComplete()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Maybe<GarvidorDbMessage> getMessageById(String messageId) {
        return database.messageDao()
                .getMessageById(messageId)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Maybe<GarvidorDbMessage> getMessageByUuid(String uuid) {
        return database.messageDao()
                .getMessageByUuid(uuid)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public <T> Maybe<T> getPreference(String key, Class<T> type) {
        // Same pipeline as getEncryptedPreference, minus decryption and the delete-on-failure
        // step. Any error, including a JSON parse error, completes empty.
        return database.preferenceDao()
                .findByKey(key)
                .filter(preference -> !TextUtils.isEmpty(preference.value()))
                .flatMap(preference -> decodePreference(preference, type))
                .doOnSuccess(value -> Timber.d("Loading " + key + " successfully"))
                .doOnError(error -> Timber.d("Loading " + key + " failed, error message: " + error.getMessage()))
                .onErrorComplete()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Maybe<GarvidorDbUnconfirmedSentMessage> getUnconfirmedSentMessage(String stanzaId) {
        return database.unconfirmedSentMessageDao()
                .findByStanzaId(stanzaId)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Long> insertOrUpdateMessage(GarvidorDbMessage message) {
        // The log runs when the Single is built, even if it is never subscribed, and it prints the
        // whole message through toString.
        Timber.d("Storing %s", message.toString());
        return database.messageDao()
                .insertMessage(message)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public PagingSource<Integer, GarvidorDbMessage> listPagedMessages() {
        // The paging sources are returned directly, with no scheduler applied here.
        return database.messageDao().listPagedMessages();
    }

    @Override
    public PagingSource<Integer, GarvidorDbMessage> listPagedMessagesFromChannel(String channel) {
        return database.messageDao().listPagedMessagesFromChannel(channel);
    }

    @Override
    public PagingSource<Integer, GarvidorDbMessage> listPagedMessagesWithoutChannel() {
        return database.messageDao().listPagedMessagesWithoutChannel();
    }

    @Override
    public Flowable<List<GarvidorDbMessage>> observeAllMessagesWithState(String state) {
        return database.messageDao()
                .observeMessagesByState(state)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Flowable<List<GarvidorDbMessage>> observeAllReadButUnAckedMessages() {
        return database.messageDao()
                .observeOpenedUnackedMessages()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Flowable<List<String>> observeChannels() {
        // Each emitted list goes through replaceNullChannel, so subscribers see a null channel as
        // the empty string.
        return database.messageDao()
                .observeChannels()
                .map(DbManager::replaceNullChannel)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Flowable<GarvidorDbMessage> observeLatestMessageFromChannel(String channel) {
        // A null or empty channel selects the latest message across all messages instead of one
        // channel.
        return (null != channel && !channel.isEmpty()
                ? database.messageDao().observeLatestMessageFromChannel(channel)
                : database.messageDao().observeLatestMessage())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Flowable<List<GarvidorDbMessage>> observeMessages() {
        return database.messageDao()
                .observeMessages()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Flowable<Integer> observeMessagesCount() {
        // The count streams are returned without subscribeOn, so subscription runs wherever the
        // caller subscribes.
        return database.messageDao().observeMessagesCount();
    }

    @Override
    public Flowable<List<GarvidorDbMessage>> observeMessagesFromChannel(String channel) {
        return database.messageDao()
                .observeMessagesFromChannel(channel)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Flowable<List<GarvidorDbMessage>> observeMessagesWithoutChannel() {
        return database.messageDao()
                .observeMessagesWithoutChannel()
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Flowable<Integer> observeUnreadMessagesCount() {
        return database.messageDao().observeUnreadMessagesCount();
    }

    @Override
    public Flowable<Integer> observeUnreadMessagesFromChannelCount(String channel) {
        return database.messageDao().observeUnreadMessagesFromChannelCount(channel);
    }

    @Override
    public Flowable<Integer> observeUnreadMessagesWithoutChannelCount() {
        return database.messageDao().observeUnreadMessagesWithoutChannelCount();
    }

    @Override
    public <T> Single<Boolean> putEncryptedPreference(String key, T value) {
        String valueAsStr;
        // Uses the same String-or-JSON rule as putPreference, so after decryption
        // getEncryptedPreference can decode the text with decodePreference.
        if (value instanceof String) {
            valueAsStr = (String) value;
        } else {
            valueAsStr = gson.toJson(value);
        }
        // The encrypted text is stored under the plain key. The result is true once the insert
        // completes, and errors from encryption or the insert reach the caller, unlike errors on
        // the read side.
        return crypto.encrypt(valueAsStr)
                .map(encryptedValue -> GarvidorDbPreference.builder()
                        .key(key)
                        .value(encryptedValue)
                        .build())
                .flatMapSingle(encryptedPreference -> database.preferenceDao()
                        .insert(encryptedPreference)
                        .toSingleDefault(true))
                .doOnSuccess(stored -> Timber.d("Storing encrypted " + key + " successfully"))
                .doOnError(error -> Timber.d("Storing encrypted " + key + " failed, error message: " + error.getMessage()))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public <T> Single<Boolean> putPreference(String key, T value) {
        String valueAsStr;
        if (value instanceof String) {
            valueAsStr = (String) value;
        } else {
            valueAsStr = gson.toJson(value);
        }
        // Example: value 5 is stored as the JSON text 5, while the String abc is stored unquoted,
        // and getPreference with String.class returns it unchanged.
        GarvidorDbPreference preference = GarvidorDbPreference.builder()
                .key(key)
                .value(valueAsStr)
                .build();
        return database.preferenceDao()
                .insert(preference)
                .toSingleDefault(true)
                .doOnSuccess(stored -> Timber.d("Storing " + key + " successfully"))
                .doOnError(error -> Timber.d("Storing " + key + " failed, error message: " + error.getMessage()))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Boolean> putUnconfirmedSentMessage(String stanzaId, String messageUUID) {
        GarvidorDbUnconfirmedSentMessage unconfirmedSentMessage = GarvidorDbUnconfirmedSentMessage.builder()
                .stanzaId(stanzaId)
                .messageUUID(messageUUID)
                .build();
        // True once the insert completes, and errors propagate. The row pairs a stanza id with a
        // message uuid; getUnconfirmedSentMessage reads it back and deleteUnconfirmedSentMessage
        // removes it.
        return database.unconfirmedSentMessageDao()
                .insert(unconfirmedSentMessage)
                .toSingleDefault(true);
    }

    @Override
    public Single<Boolean> removeEncryptedPreference(String key) {
        // Encrypted and plain preferences go through the same DAO delete by key, so removal needs
        // no decryption, and only the log text differs from removePreference.
        return deletePreferenceByKey(key)
                .doOnSuccess(value -> Timber.d("Deleting encrypted " + key + " successfully"))
                .doOnError(error -> Timber.d("Deleting encrypted " + key + " failed, error message: " + error.getMessage()));
    }

    @Override
    public Single<Boolean> removePreference(String key) {
        return deletePreferenceByKey(key)
                .doOnSuccess(value -> Timber.d("Deleting " + key + " successfully"))
                .doOnError(error -> Timber.d("Deleting " + key + " failed, error message: " + error.getMessage()));
    }

    @Override
    public Single<Integer> updateMessageBody(String messageId, String body) {
        // The update methods pass the DAO's Integer result through unchanged.
        return database.messageDao()
                .updateMessageBody(messageId, body)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Integer> updateMessageReadAck(String messageId, String readAck) {
        return database.messageDao()
                .markAsReadAck(messageId, readAck)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Integer> updateMessageReadTime(String messageId, String readTime) {
        return database.messageDao()
                .markAsRead(messageId, readTime)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Integer> updateMessageReadUid(String messageId, String readUid) {
        return database.messageDao()
                .updateReadId(messageId, readUid)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Integer> updateMessageReceivedAck(String messageId, String receivedAck) {
        return database.messageDao()
                .markAsReceivedAck(messageId, receivedAck)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Integer> updateMessageRecipient(String messageId, String recipient) {
        return database.messageDao()
                .updateMessageRecipient(messageId, recipient)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Single<Integer> updateMessageState(String messageId, String state) {
        // Like the log in insertOrUpdateMessage, this one runs when the Single is built, not when
        // it is subscribed.
        Timber.d("Updating state to %s for message %s", state, messageId);
        return database.messageDao()
                .updateState(messageId, state)
                .subscribeOn(Schedulers.io());
    }
}
