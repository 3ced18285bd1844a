/*
 * Contract for storing, fetching, deleting and flushing unconfirmed sent messages keyed by message
 * id; each write reports its outcome as a Boolean.
 */
package app.storage;

import com.garvidor.library.storage.models.GarvidorDbUnconfirmedSentMessage;

import io.reactivex.Maybe;
import io.reactivex.Single;

public interface UnconfirmedMessageDao {
  Maybe<GarvidorDbUnconfirmedSentMessage> getUnconfirmedSentMessage(String messageId);

  Single<Boolean> putUnconfirmedSentMessage(String messageId, String messageBody);

  Single<Boolean> deleteUnconfirmedSentMessage(String messageId);

  Single<Boolean> flushUnconfirmedSentMessages();
}
