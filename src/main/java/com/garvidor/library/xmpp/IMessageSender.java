/*
 * Declares how callers send messages. Plain text, a prebuilt message, or channel-and-reply text
 * each yield one Boolean, a file sent from a path yields one Boolean, and a file sent from a
 * content Uri yields a stream of Boolean values.
 */
package com.garvidor.library.xmpp;

import android.content.Context;
import android.net.Uri;

import com.garvidor.library.xmpp.models.OutgoingMessage;

import io.reactivex.Observable;
import io.reactivex.Single;

public interface IMessageSender {

    Single<Boolean> send(String text);

    Single<Boolean> send(OutgoingMessage message);

    Single<Boolean> send(String channel, String text, String inReplyTo);

    Observable<Boolean> sendFile(Context context, Uri uri, String channel, String text, String inReplyTo);

    Single<Boolean> sendFile(Context context, String path, String channel, String text, String inReplyTo);

}
