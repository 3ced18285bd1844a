/*
 * Declares reactive insert, lookup and delete operations on unconfirmed sent messages, with the
 * lookup and the single delete keyed by stanza id.
 */
package app.storage2;

import com.garvidor.library.storage.models.GarvidorDbUnconfirmedSentMessage;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

public interface UnconfirmedSentMessageDao {
    Completable deleteAll();

    Completable insert(GarvidorDbUnconfirmedSentMessage message);

    Maybe<GarvidorDbUnconfirmedSentMessage> findByStanzaId(String stanzaId);

    Single<Integer> deleteUnconfirmedSentMessage(String stanzaId);
}
