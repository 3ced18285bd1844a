/*
 * Declares the message store's reactive operations: writes return a Single with a number or a
 * Completable, lookups by key return a Maybe, observers return Flowables, and paged lists come as
 * PagingSource instances.
 */
package app.storage2;

import androidx.paging.PagingSource;

import com.garvidor.library.storage.models.GarvidorDbMessage;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

/**
 * Rows are GarvidorDbMessage; a message is addressed either by id or by uuid, and the parameter
 * names say which each method expects.
 */
public interface MessageDao {

    Single<Long> insertMessage(GarvidorDbMessage message);

    Single<Integer> deleteMessage(GarvidorDbMessage message);

    Completable deleteAllMessages();

    Flowable<List<GarvidorDbMessage>> observeMessagesWithoutChannel();

    Flowable<List<GarvidorDbMessage>> observeMessagesFromChannel(String channelId);

    Flowable<List<GarvidorDbMessage>> observeMessages();

    Flowable<List<String>> observeChannels();

    /**
     * Dates are passed as Strings, matching the text columns the paging sources read back.
     */
    Single<Integer> markAsRead(String messageUuid, String readDate);

    Single<Integer> markAsReadAck(String messageUuid, String readAckDate);

    Single<Integer> markAsReceivedAck(String messageUuid, String receivedAckDate);

    Single<Integer> updateReadId(String messageUuid, String readId);

    Single<Integer> updateState(String messageUuid, String state);

    Single<Integer> updateMessageBody(String messageUuid, String body);

    /**
     * Takes the uuid, like the mark methods.
     */
    Single<Integer> updateMessageRecipient(String messageId, String recipient);

    /**
     * A PagingSource can't be reused after it is invalidated, so a pager's factory should call
     * this method again for each new source instead of holding one instance.
     */
    PagingSource<Integer, GarvidorDbMessage> listPagedMessagesWithoutChannel();

    PagingSource<Integer, GarvidorDbMessage> listPagedMessagesFromChannel(String channel);

    PagingSource<Integer, GarvidorDbMessage> listPagedMessages();

    /**
     * Returns a stream of single messages, unlike the one-shot Maybe lookups further down.
     */
    Flowable<GarvidorDbMessage> observeLatestMessage();

    Flowable<GarvidorDbMessage> observeLatestMessageWithoutChannel();

    Flowable<List<GarvidorDbMessage>> observeOpenedUnackedMessages();

    Flowable<List<GarvidorDbMessage>> observeMessagesByState(String state);

    Flowable<GarvidorDbMessage> observeLatestMessageFromChannel(String channelId);

    Maybe<GarvidorDbMessage> getMessageById(String messageId);

    Maybe<GarvidorDbMessage> getMessageByUuid(String messageUuid);

    Flowable<Integer> observeMessagesCount();

    Flowable<Integer> observeUnreadMessagesWithoutChannelCount();

    Flowable<Integer> observeUnreadMessagesFromChannelCount(String channel);

    Flowable<Integer> observeUnreadMessagesCount();

}
