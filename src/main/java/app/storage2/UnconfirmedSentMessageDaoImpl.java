/*
 * Keeps a table that pairs stanza ids with message UUIDs. insert adds or replaces a pair,
 * findByStanzaId reads one back, and the two delete methods remove one pair or every pair. The
 * constructor prepares the insertion adapter and both shared delete statements. Each delete
 * acquires its statement, binds it, runs it and releases it, so the statement can serve later
 * calls. findByStanzaId binds its argument when called but runs the query only when subscribed.
 */
package app.storage2;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.garvidor.library.storage.models.GarvidorDbUnconfirmedSentMessage;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.concurrent.Callable;

/**
 * Room DAO over table garvidor_usm. Every method defers its work until subscription, and each
 * write runs inside its own transaction.
 */
public final class UnconfirmedSentMessageDaoImpl implements UnconfirmedSentMessageDao {
  /**
   * Shared by every statement and transaction below; all reads and writes go through this
   * database.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<GarvidorDbUnconfirmedSentMessage> __insertionAdapterOfGarvidorDbUnconfirmedSentMessage;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public final SharedSQLiteStatement __preparedStmtOfDeleteUnconfirmedSentMessage;

  public UnconfirmedSentMessageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGarvidorDbUnconfirmedSentMessage = new EntityInsertionAdapter<GarvidorDbUnconfirmedSentMessage>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that would break a uniqueness constraint replace the existing row
        // instead of failing the insert.
        return "INSERT OR REPLACE INTO `garvidor_usm` (`stanzaId`,`messageUUID`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GarvidorDbUnconfirmedSentMessage value) {
        // Bind positions 1 and 2 match the column order stanzaId, messageUUID in the statement; a
        // null field is stored as SQL NULL.
        if (value.stanzaId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.stanzaId());
        }
        if (value.messageUUID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.messageUUID());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM garvidor_usm";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteUnconfirmedSentMessage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM garvidor_usm WHERE stanzaId = ?";
        return _query;
      }
    };
  }

  @Override
  public Completable deleteAll() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The statement is acquired before the transaction and released in finally, so it returns
        // to the shared slot even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          // Marking success before endTransaction is what commits. If executeUpdateDelete throws,
          // this line is skipped and endTransaction rolls the delete back.
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    });
  }

  @Override
  public Completable insert(final GarvidorDbUnconfirmedSentMessage message) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGarvidorDbUnconfirmedSentMessage.insert(message);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Maybe<GarvidorDbUnconfirmedSentMessage> findByStanzaId(String stanzaId) {
    final String _sql = "SELECT * FROM garvidor_usm WHERE stanzaId = ?";
    // Bound now rather than inside the callable, so the stanzaId value is fixed when the Maybe is
    // created and every subscription queries with it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null stanzaId binds NULL, and stanzaId = NULL never matches in SQL, so the Maybe completes
    // empty.
    if (stanzaId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, stanzaId);
    }
    return Maybe.fromCallable(new Callable<GarvidorDbUnconfirmedSentMessage>() {
      @Override
      public GarvidorDbUnconfirmedSentMessage call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStanzaId = CursorUtil.getColumnIndexOrThrow(_cursor, "stanzaId");
          final int _cursorIndexOfMessageUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "messageUUID");
          final GarvidorDbUnconfirmedSentMessage _result;
          if(_cursor.moveToFirst()) {
            final String _tmpStanzaId;
            if (_cursor.isNull(_cursorIndexOfStanzaId)) {
              _tmpStanzaId = null;
            } else {
              _tmpStanzaId = _cursor.getString(_cursorIndexOfStanzaId);
            }
            final String _tmpMessageUUID;
            if (_cursor.isNull(_cursorIndexOfMessageUUID)) {
              _tmpMessageUUID = null;
            } else {
              _tmpMessageUUID = _cursor.getString(_cursorIndexOfMessageUUID);
            }
            _result = GarvidorDbUnconfirmedSentMessage.create(_tmpStanzaId,_tmpMessageUUID);
          } else {
            // Returning null from the callable makes Maybe.fromCallable complete without a value,
            // which is how a missing row is reported.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // The pooled query is released only when this callable is finalized, so it stays bound
        // across subscriptions to the Maybe.
        _statement.release();
      }
    });
  }

  @Override
  public Single<Integer> deleteUnconfirmedSentMessage(final String stanzaId) {
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUnconfirmedSentMessage.acquire();
        int _argIndex = 1;
        if (stanzaId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, stanzaId);
        }
        __db.beginTransaction();
        try {
          // The count is the number of rows removed, which is 0 when no row has this stanzaId.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteUnconfirmedSentMessage.release(_stmt);
        }
      }
    });
  }
}
