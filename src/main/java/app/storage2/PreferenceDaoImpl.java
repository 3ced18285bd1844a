/*
 * Implements the preference operations over the garvidor_prefs table of a Room database. Each
 * operation is wrapped in an RxJava source, so its SQL runs when a subscriber subscribes, not when
 * the method is called. The constructor builds one insertion adapter and two shared delete
 * statements, which later calls reuse against the same database. Writes run inside a transaction
 * that commits only after the statement succeeds. findByKey binds its query immediately and reads
 * at most one row per subscription.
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

import com.garvidor.library.storage.models.GarvidorDbPreference;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.concurrent.Callable;

public final class PreferenceDaoImpl implements PreferenceDao{

    /**
     * The adapter and both shared statements are tied to this database at construction, and every
     * query runs against it.
     */
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<GarvidorDbPreference> __insertionAdapterOfPref;

    public final SharedSQLiteStatement __preparedStmtOfClear;

    public final SharedSQLiteStatement __preparedStmtOfDeleteByKey;

    public PreferenceDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        // INSERT OR REPLACE means a row that conflicts on a unique constraint is replaced instead
        // of raising an error. bind fills the two placeholders from the preference and binds NULL
        // for a null key or value.
        this.__insertionAdapterOfPref = new EntityInsertionAdapter<GarvidorDbPreference>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `garvidor_prefs` (`key`,`value`) VALUES (?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final GarvidorDbPreference value) {
                if (value.key() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.key());
                }
                if (value.value() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.value());
                }
            }
        };
        // A shared statement is compiled once and handed out by acquire. Each use must release it
        // afterwards so that a later call can reuse it.
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM garvidor_prefs";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteByKey = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM garvidor_prefs WHERE key = ?";
                return _query;
            }
        };
    }

    /**
     * Each subscription runs the insert in its own transaction. If the adapter throws,
     * setTransactionSuccessful is skipped, endTransaction rolls back, and the error reaches the
     * subscriber.
     */
    @Override
    public Completable insert(final GarvidorDbPreference pref) {
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfPref.insert(pref);
                    __db.setTransactionSuccessful();
                    return null;
                } finally {
                    __db.endTransaction();
                }
            }
        });
    }

    @Override
    public Completable clear() {
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // acquire comes before the transaction, and release follows endTransaction in the
                // finally block, so the statement is returned even when the delete throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return null;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfClear.release(_stmt);
                }
            }
        });
    }

    /**
     * Emits how many rows were deleted, or 0 when no row has that key. A null key binds NULL, and
     * because key = NULL is never true in SQL, that call deletes nothing and emits 0.
     */
    @Override
    public Single<Integer> deleteByKey(final String key) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Binding happens inside the callable, so every subscription binds the key afresh
                // on the acquired statement before executing it.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByKey.acquire();
                if (key == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindString(1, key);
                }
                __db.beginTransaction();
                try {
                    final Integer _result = _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfDeleteByKey.release(_stmt);
                }
            }
        });
    }

    @Override
    public Maybe<GarvidorDbPreference> findByKey(final String key) {
        final String _sql = "SELECT * FROM garvidor_prefs WHERE key = ?";
        // The query is acquired and bound at call time, outside the callable, so every
        // subscription reruns this same bound statement.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        return Maybe.fromCallable(new Callable<GarvidorDbPreference>() {
            @Override
            public GarvidorDbPreference call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
                    final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
                    final GarvidorDbPreference _result;
                    // Only the first matching row is read. With no row the callable returns null,
                    // which makes Maybe.fromCallable complete empty instead of emitting a value.
                    if(_cursor.moveToFirst()) {
                        final String _tmpKey;
                        if (_cursor.isNull(_cursorIndexOfKey)) {
                            _tmpKey = null;
                        } else {
                            _tmpKey = _cursor.getString(_cursorIndexOfKey);
                        }
                        final String _tmpValue;
                        if (_cursor.isNull(_cursorIndexOfValue)) {
                            _tmpValue = null;
                        } else {
                            _tmpValue = _cursor.getString(_cursorIndexOfValue);
                        }
                        _result = GarvidorDbPreference.create(_tmpKey,_tmpValue);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closing in finally releases the cursor even when a column lookup throws.
                    _cursor.close();
                }
            }

            // The pooled query is released only when the garbage collector finalizes this
            // callable, not after each run, so it stays usable across repeated subscriptions until
            // then.
            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }
}
