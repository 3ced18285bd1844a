/*
 * Declares the message store contract in RxJava types. Single covers writes, deletes and existence
 * checks, Maybe covers lookups that may find nothing, Flowable covers lists and counts observed
 * over time, and PagingSource covers paged lists. Most queries come in three forms: all messages,
 * one channel, or messages without a channel. DbManager in this package implements it over Room.
 */
package com.garvidor.library.storage;

import androidx.paging.PagingSource;

import com.garvidor.library.storage.models.GarvidorDbMessage;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

public interface IMessageStorage {

    Single<Integer> deleteMessage(GarvidorDbMessage message);

    /**
     * Resolves to false rather than empty when no message has the id.
     */
    Single<Boolean> existMessageWithId(String messageId);

    Single<Boolean> existMessageWithUuid(String uuid);

    Single<Boolean> flushMessages();

    Maybe<GarvidorDbMessage> getMessageById(String messageId);

    Maybe<GarvidorDbMessage> getMessageByUuid(String uuid);

    /**
     * In DbManager, the Long is the DAO insert result, passed through.
     */
    Single<Long> insertOrUpdateMessage(GarvidorDbMessage message);

    PagingSource<Integer, GarvidorDbMessage> listPagedMessages();

    PagingSource<Integer, GarvidorDbMessage> listPagedMessagesFromChannel(String channel);

    PagingSource<Integer, GarvidorDbMessage> listPagedMessagesWithoutChannel();

    Flowable<List<GarvidorDbMessage>> observeAllMessagesWithState(String state);

    Flowable<List<GarvidorDbMessage>> observeAllReadButUnAckedMessages();

    Flowable<List<String>> observeChannels();

    /**
     * In DbManager, a null or empty channel means the latest message overall.
     */
    Flowable<GarvidorDbMessage> observeLatestMessageFromChannel(String channel);

    Flowable<List<GarvidorDbMessage>> observeMessages();

    Flowable<Integer> observeMessagesCount();

    Flowable<List<GarvidorDbMessage>> observeMessagesFromChannel(String channel);

    Flowable<List<GarvidorDbMessage>> observeMessagesWithoutChannel();

    Flowable<Integer> observeUnreadMessagesCount();

    Flowable<Integer> observeUnreadMessagesFromChannelCount(String channel);

    Flowable<Integer> observeUnreadMessagesWithoutChannelCount();

    Single<Integer> updateMessageBody(String messageId, String body);

    Single<Integer> updateMessageReadAck(String messageId, String readAck);

    Single<Integer> updateMessageReadTime(String messageId, String readTime);

    Single<Integer> updateMessageReadUid(String messageId, String readUid);

    Single<Integer> updateMessageReceivedAck(String messageId, String receivedAck);

    Single<Integer> updateMessageRecipient(String messageId, String recipient);

    Single<Integer> updateMessageState(String messageId, String state);

}
