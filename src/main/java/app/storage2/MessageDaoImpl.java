/*
 * Maps GarvidorDbMessage entities to and from rows of the messages2 table through Room, and
 * exposes each operation as an RxJava Single, Maybe, Completable or Flowable, or as a Paging
 * source, so no SQL runs until something subscribes or loads a page. Writes use the insert and
 * delete adapters and eight shared statements built in the constructor. Each write callable binds
 * its arguments, runs its statement between beginTransaction and endTransaction, and hands a
 * shared statement back in its finally block. Reads acquire and bind a pooled RoomSQLiteQuery when
 * the method is called, run it later inside a Callable that copies cursor columns into
 * GarvidorDbMessage.create, and return the query to the pool only when that Callable is finalized.
 * The lookups by id or uuid and the two state-based lists read messages2 without the
 * garvidor_prefs filter that the other reads apply.
 */
package app.storage2;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.paging.PagingSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.json.JsonMapParser;

import com.garvidor.library.storage.models.GarvidorDbMessage;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Room DAO over the messages2 table. Reads that list messages, channels or counts for the user
 * keep only rows tied to the USER_IDENTIFIER value in garvidor_prefs. Writes run inside a
 * transaction on the Room database passed in.
 */
public final class MessageDaoImpl implements MessageDao {
    /**
     * Shared by every adapter, statement, query and callable in this class. All transactions,
     * cursors and Flowable table watches go through this one RoomDatabase, so they share its
     * connections and its invalidation tracking.
     */
    public final RoomDatabase database;

    /**
     * Holds the compiled INSERT OR REPLACE for all 27 columns. Only InsertMessageCallable uses it.
     */
    public final EntityInsertionAdapter<GarvidorDbMessage> insertAdapter;

    /**
     * Matches rows on id alone, so only the id of the entity passed to deleteMessage matters;
     * every other field is ignored.
     */
    public final EntityDeletionOrUpdateAdapter<GarvidorDbMessage> deleteAdapter;

    /**
     * Each SharedSQLiteStatement field here holds one compiled UPDATE or DELETE. acquire() lends
     * it out and release() must give it back, so a statement left unreleased stops being reused
     * and later calls compile fresh copies.
     */
    public final SharedSQLiteStatement markReadStatement;

    public final SharedSQLiteStatement setReadIdStatement;

    /**
     * observeOpenedUnackedMessages treats a readAck of NULL or the text '0' as not yet
     * acknowledged. Writing any other value through this statement removes an OPENED message from
     * that stream.
     */
    public final SharedSQLiteStatement setReadAckStatement;

    /**
     * state feeds both observeMessagesByState and the 'OPENED' test in
     * observeOpenedUnackedMessages, so changing it can move a row between those streams.
     */
    public final SharedSQLiteStatement setStateStatement;

    public final SharedSQLiteStatement setReceivedAckStatement;

    /**
     * recipient is one half of the user filter used by most reads. Changing it can add a message
     * to every filtered stream, or drop it from them, with no change to the message's other
     * columns.
     */
    public final SharedSQLiteStatement setRecipientStatement;

    /**
     * Only the body column changes. previewText is stored in its own column and keeps its old
     * value unless the whole row is replaced through insertMessage.
     */
    public final SharedSQLiteStatement setBodyStatement;

    /**
     * The DELETE here has no WHERE clause, so it removes every row in messages2, including rows
     * that no user filter would ever return.
     */
    public final SharedSQLiteStatement deleteAllStatement;

    /**
     * Only builds the adapters and statement holders. Room compiles each SQL string on its first
     * acquire, so constructing this DAO neither opens nor queries the database.
     */
    public MessageDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<GarvidorDbMessage>(database) {
            @Override
            public String createQuery() {
                // The 27 column names and the 27 placeholders must stay in the same order as the
                // bind indexes below: index 1 is id, 8 is data and 27 is fileState. With OR
                // REPLACE, a clash on a primary or unique key makes SQLite delete the old row and
                // insert this one. Every column is therefore overwritten, and a field that is null
                // in the entity becomes NULL in the table.
                return "INSERT OR REPLACE INTO `messages2` (`id`,`uuid`,`type`,`sender`,`channel`,`originalMessageId`,`body`,`data`,`received`,`receivedAck`,`read`,`readId`,`readAck`,`serverSentTime`,`recipient`,`state`,`subject`,`created`,`previewText`,`fileName`,`fileLocalUri`,`fileRemoteUri`,`fileThumbnailUri`,`fileType`,`fileSize`,`fileHash`,`fileState`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Runs once per insert and fills all 27 parameters from the entity. Each getter is
            // called twice, once for the null test and once to bind, so a getter must return the
            // same value on both calls.
            @Override
            public void bind(SupportSQLiteStatement statement, GarvidorDbMessage entity) {
                // Null values take bindNull because the Android SQLite bindString rejects a null
                // argument. The same pattern repeats for every String column.
                if (entity.id() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.id());
                }
                if (entity.uuid() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.uuid());
                }
                if (entity.type() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.type());
                }
                if (entity.sender() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.sender());
                }
                if (entity.channel() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.channel());
                }
                if (entity.originalMessageId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.originalMessageId());
                }
                if (entity.body() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.body());
                }
                final String _tmp;
                // The map is stored as JSON text written by Gson with the type
                // JsonMapParser.mapType. For example, a map holding key k with value v is stored
                // as {"k":"v"}. A null map is bound as SQL NULL, not as the text null. The read
                // paths hand this text back to JsonMapParser.parseMap.
                final Map<String, String> data = entity.data();
                _tmp = data == null ? null : JsonMapParser.gson.toJson(data, JsonMapParser.mapType);
                if (_tmp == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, _tmp);
                }
                if (entity.received() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.received());
                }
                if (entity.receivedAck() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.receivedAck());
                }
                // The unread counts look for read IS NULL. Any non-null string stored here, even
                // "0", counts the message as read.
                if (entity.read() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.read());
                }
                if (entity.readId() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.readId());
                }
                // readAck is bound as text. observeOpenedUnackedMessages compares it with the
                // string '0' and with NULL.
                if (entity.readAck() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.readAck());
                }
                // Every ordered read sorts on this column. The value is bound as a string, so if
                // the column keeps it as text, comparison goes character by character: "9" ranks
                // above "10" in a DESC sort unless the values share one width.
                if (entity.serverSentTime() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.serverSentTime());
                }
                // Bound exactly as given. The user filter compares recipient to the stored
                // identifier with plain equality, so a value that differs only in case or spacing
                // does not match.
                if (entity.recipient() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.recipient());
                }
                if (entity.state() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.state());
                }
                if (entity.subject() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, entity.subject());
                }
                if (entity.created() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, entity.created());
                }
                if (entity.previewText() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, entity.previewText());
                }
                if (entity.fileName() == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, entity.fileName());
                }
                if (entity.fileLocalUri() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, entity.fileLocalUri());
                }
                if (entity.fileRemoteUri() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, entity.fileRemoteUri());
                }
                if (entity.fileThumbnailUri() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, entity.fileThumbnailUri());
                }
                if (entity.fileType() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, entity.fileType());
                }
                if (entity.fileSize() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, entity.fileSize());
                }
                if (entity.fileHash() == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, entity.fileHash());
                }
                // fileState is the only column bound as a number. The Integer is unboxed and
                // widened for bindLong, and the read paths get it back with getInt.
                if (entity.fileState() == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindLong(27, entity.fileState());
                }
            }
        };
        // Its SQL and bind use only the id, so deleteMessage works with any entity whose id equals
        // the stored one.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<GarvidorDbMessage>(database) {
            @Override
            public String createQuery() {
                // An entity with a null id binds NULL, and id = NULL is never true in SQL. Nothing
                // is then deleted and the emitted count is 0.
                return "DELETE FROM `messages2` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GarvidorDbMessage entity) {
                if (entity.id() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.id());
                }
            }
        };
        // These anonymous SharedSQLiteStatement subclasses only supply their SQL. Room compiles
        // that SQL on the first acquire and keeps the compiled form for reuse.
        this.markReadStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Every row whose uuid equals the second argument is changed. The callable's
                // result is therefore the number of such rows: 0 when no row has that uuid, and
                // more than 1 if the uuid repeats.
                return "UPDATE messages2 SET read = ? WHERE uuid = ?";
            }
        };
        this.setReadIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages2 SET readId = ? WHERE uuid = ?";
            }
        };
        this.setReadAckStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages2 SET readAck = ? WHERE uuid = ?";
            }
        };
        this.setStateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages2 SET state = ? WHERE uuid = ?";
            }
        };
        this.setReceivedAckStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages2 SET receivedAck = ? WHERE uuid = ?";
            }
        };
        this.setRecipientStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages2 SET recipient = ? WHERE uuid = ?";
            }
        };
        this.setBodyStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages2 SET body = ? WHERE uuid = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Takes no arguments, so DeleteAllCallable acquires this statement and executes it
                // without binding anything.
                final String _query = "DELETE FROM messages2";
                return _query;
            }
        };
    }

    /**
     * Single.fromCallable defers the work, so the insert runs once per subscription. Subscribing
     * twice writes twice, and the second write replaces the first when the keys clash. The emitted
     * Long is the row id that insertAndReturnId reports.
     */
    @Override
    public Single<Long> insertMessage(GarvidorDbMessage message) {
        return Single.fromCallable(new InsertMessageCallable(message));
    }

    /**
     * Emits the number of rows changed. A non-null read takes the matching rows out of the three
     * unread counts, which look for read IS NULL, and passing null puts them back.
     */
    @Override
    public Single<Integer> markAsRead(String uuid, String read) {
        return Single.fromCallable(new MarkAsReadCallable(uuid, read));
    }

    /**
     * Runs on subscription and emits how many rows carry this uuid. A 0 means no row was touched.
     */
    @Override
    public Single<Integer> updateReadId(String uuid, String readId) {
        return Single.fromCallable(new UpdateReadIdCallable(uuid, readId));
    }

    @Override
    public Single<Integer> markAsReceivedAck(String uuid, String receivedAck) {
        return Single.fromCallable(new MarkAsReceivedAckCallable(uuid, receivedAck));
    }

    /**
     * The emitted count can be 1 while the message leaves every filtered stream. That happens when
     * the new recipient no longer equals the stored identifier and the sender does not contain it.
     */
    @Override
    public Single<Integer> updateMessageRecipient(String uuid, String recipient) {
        return Single.fromCallable(new UpdateRecipientCallable(uuid, recipient));
    }

    /**
     * Setting 'OPENED' can add the row to observeOpenedUnackedMessages, and any change re-runs the
     * observeMessagesByState streams for both the old and the new value, since they all watch
     * messages2.
     */
    @Override
    public Single<Integer> updateState(String uuid, String state) {
        return Single.fromCallable(new UpdateStateCallable(uuid, state));
    }

    /**
     * Emits the rows changed. Flowables over messages2 re-query afterwards, so a list showing this
     * message receives the new body as a fresh emission.
     */
    @Override
    public Single<Integer> updateMessageBody(String uuid, String body) {
        return Single.fromCallable(new UpdateBodyCallable(uuid, body));
    }

    /**
     * A value other than NULL or '0' drops an OPENED message from observeOpenedUnackedMessages,
     * and passing null or "0" keeps it there.
     */
    @Override
    public Single<Integer> markAsReadAck(String uuid, String readAck) {
        return Single.fromCallable(new MarkAsReadAckCallable(uuid, readAck));
    }

    /**
     * Completable.fromCallable ignores the callable's null return value. It completes once the
     * DELETE has run and the transaction has ended, and it errors if the callable throws.
     */
    @Override
    public Completable deleteAllMessages() {
        return Completable.fromCallable(new DeleteAllCallable());
    }

    /**
     * Emits the number of rows removed, so a 0 means no stored row had the entity's id.
     */
    @Override
    public Single<Integer> deleteMessage(GarvidorDbMessage message) {
        return Single.fromCallable(new DeleteMessageCallable(message));
    }

    /**
     * Room wraps this Callable in a Maybe, so a run that finds no row emits nothing rather than
     * null. A subscriber sees no item until a qualifying message exists, then again after each
     * later change to either watched table.
     */
    @Override
    public Flowable<GarvidorDbMessage> observeLatestMessageWithoutChannel() {
        // A message counts as having no channel when channel is NULL or the empty string. It is
        // shown only if a garvidor_prefs row with key USER_IDENTIFIER exists and either the
        // recipient equals its value exactly, or the sender contains it anywhere. LIKE with
        // surrounding '%' is a substring test, so identifier "u1" also matches sender "u10". It
        // ignores ASCII case, so "ABC" matches sender "xabcx". '%' or '_' inside the stored value
        // act as wildcards. With no USER_IDENTIFIER row, nothing matches.
        final String _sql = "SELECT * FROM messages2 AS m WHERE (channel IS NULL OR channel = '') AND EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' )) ORDER BY serverSentTime DESC LIMIT 1";
        // Takes a query object from Room's shared pool sized for zero arguments. It stays with
        // this Flowable across re-runs and goes back to the pool only in finalize below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // garvidor_prefs is watched as well as messages2, because the EXISTS filter reads it.
        // Changing the stored identifier re-runs the query and can change which message is latest.
        return RxRoom.createFlowable(database, false, new String[]{"messages2","garvidor_prefs"}, new Callable<GarvidorDbMessage>() {
            @Override
            public GarvidorDbMessage call() throws Exception {
                // With maybeCopy false the cursor is read directly instead of being copied first.
                // No cancellation signal is passed, so a running query cannot be stopped partway.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column positions are looked up by name once per run, before any row is read.
                    // getColumnIndexOrThrow throws if a column is missing from the result, so a
                    // table lacking any of these 27 columns fails the whole read.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                    final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
                    final int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalMessageId");
                    final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
                    final int _cursorIndexOfReceivedAck = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAck");
                    final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                    final int _cursorIndexOfReadId = CursorUtil.getColumnIndexOrThrow(_cursor, "readId");
                    final int _cursorIndexOfReadAck = CursorUtil.getColumnIndexOrThrow(_cursor, "readAck");
                    final int _cursorIndexOfServerSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSentTime");
                    final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFileLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocalUri");
                    final int _cursorIndexOfFileRemoteUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileRemoteUri");
                  final int _cursorIndexOfFileThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileThumbnailUri");
                  final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
                  final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
                  final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "fileHash");
                  final int _cursorIndexOfFileState = CursorUtil.getColumnIndexOrThrow(_cursor, "fileState");

                    final GarvidorDbMessage _result;
                    // Only the first row is read. With DESC and LIMIT 1 that row has the greatest
                    // serverSentTime, and because SQLite ranks NULL below every value, a message
                    // without a serverSentTime is picked only when no other qualifies. Among equal
                    // values the choice is not fixed.
                    if (_cursor.moveToFirst()) {
                        final String _tmId = _cursor.isNull(_cursorIndexOfId)?null:_cursor.getString(_cursorIndexOfId);
                        final String _tmUuid = _cursor.isNull(_cursorIndexOfUuid)?null:_cursor.getString(_cursorIndexOfUuid);
                        final String _tmType = _cursor.isNull(_cursorIndexOfType)?null:_cursor.getString(_cursorIndexOfType);
                        final String _tmSender = _cursor.isNull(_cursorIndexOfSender)?null:_cursor.getString(_cursorIndexOfSender);
                        final String _tmChannel = _cursor.isNull(_cursorIndexOfChannel)?null:_cursor.getString(_cursorIndexOfChannel);
                        final String _tmOriginalMessageId = _cursor.isNull(_cursorIndexOfOriginalMessageId)?null:_cursor.getString(_cursorIndexOfOriginalMessageId);
                        final String _tmBody = _cursor.isNull(_cursorIndexOfBody)?null:_cursor.getString(_cursorIndexOfBody);
                        final String _tmpData;
                        _tmpData = _cursor.isNull(_cursorIndexOfData)?null:_cursor.getString(_cursorIndexOfData);
                        // The stored JSON text, or null when the column is NULL, is handed to
                        // parseMap, which returns the Map<String, String> the entity is built
                        // with.
                        final Map<String, String> _tmDataData = JsonMapParser.parseMap(_tmpData);
                        final String _tmReceived = _cursor.isNull(_cursorIndexOfReceived)?null:_cursor.getString(_cursorIndexOfReceived);
                        final String _tmReceivedAck = _cursor.isNull(_cursorIndexOfReceivedAck)?null:_cursor.getString(_cursorIndexOfReceivedAck);
                        final String _tmRead = _cursor.isNull(_cursorIndexOfRead)?null:_cursor.getString(_cursorIndexOfRead);
                        final String _tmReadId = _cursor.isNull(_cursorIndexOfReadId)?null:_cursor.getString(_cursorIndexOfReadId);
                        final String _tmReadAck = _cursor.isNull(_cursorIndexOfReadAck)?null:_cursor.getString(_cursorIndexOfReadAck);
                        final String _tmServerSentTime = _cursor.isNull(_cursorIndexOfServerSentTime)?null:_cursor.getString(_cursorIndexOfServerSentTime);
                        final String _tmRecipient = _cursor.isNull(_cursorIndexOfRecipient)?null:_cursor.getString(_cursorIndexOfRecipient);
                        final String _tmState = _cursor.isNull(_cursorIndexOfState)?null:_cursor.getString(_cursorIndexOfState);
                        final String _tmSubject = _cursor.isNull(_cursorIndexOfSubject)?null:_cursor.getString(_cursorIndexOfSubject);
                        final String _tmCreated = _cursor.isNull(_cursorIndexOfCreated)?null:_cursor.getString(_cursorIndexOfCreated);
                        final String _tmPreviewText = _cursor.isNull(_cursorIndexOfPreviewText)?null:_cursor.getString(_cursorIndexOfPreviewText);
                        final String _tmFileName = _cursor.isNull(_cursorIndexOfFileName)?null:_cursor.getString(_cursorIndexOfFileName);
                        final String _tmFileLocalUri = _cursor.isNull(_cursorIndexOfFileLocalUri)?null:_cursor.getString(_cursorIndexOfFileLocalUri);
                        final String _tmFileRemoteUri = _cursor.isNull(_cursorIndexOfFileRemoteUri)?null:_cursor.getString(_cursorIndexOfFileRemoteUri);
                      final String _tmFileThumbnailUri = _cursor.isNull(_cursorIndexOfFileThumbnailUri)?null:_cursor.getString(_cursorIndexOfFileThumbnailUri);
                      final String _tmFileType = _cursor.isNull(_cursorIndexOfFileType)?null:_cursor.getString(_cursorIndexOfFileType);
                      final String _tmFileSize = _cursor.isNull(_cursorIndexOfFileSize)?null:_cursor.getString(_cursorIndexOfFileSize);
                      final String _tmFileHash = _cursor.isNull(_cursorIndexOfFileHash)?null:_cursor.getString(_cursorIndexOfFileHash);
                      // isNull is tested before getInt because getInt alone cannot report a NULL,
                      // so a missing fileState would otherwise look like a number.
                      final Integer _tmFileState = _cursor.isNull(_cursorIndexOfFileState)?null:_cursor.getInt(_cursorIndexOfFileState);

                        // create receives its values by position, and its argument order differs
                        // from the column order: channel precedes sender, and fileName and
                        // fileThumbnailUri follow fileHash. A new or moved column must go at the
                        // matching position in create's parameter list, in every read here.
                        _result = GarvidorDbMessage.create(_tmId,_tmUuid,_tmType,_tmChannel,_tmOriginalMessageId,_tmSender,_tmBody,_tmDataData,_tmReceived,_tmReceivedAck,_tmRead,_tmReadId,_tmReadAck,_tmServerSentTime,_tmRecipient,_tmState,_tmSubject,_tmCreated,_tmPreviewText,_tmFileLocalUri,_tmFileRemoteUri,_tmFileType,_tmFileSize,_tmFileHash,_tmFileName,_tmFileThumbnailUri,_tmFileState);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closed in finally, so the cursor is freed even when a getter, parseMap or
                    // create throws.
                    _cursor.close();
                }
            }

            // Runs when the garbage collector reclaims this Callable, which returns the bound
            // query to Room's pool. Until then every re-run of the Flowable reuses the same
            // statement.
            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * The query is acquired and bound when this method is called, but it runs only on
     * subscription. Maybe.fromCallable completes empty when the callable returns null, so an
     * unknown id gives an empty Maybe, not an error. A null messageId also gives an empty Maybe,
     * because id = NULL matches no row.
     */
    @Override
    public Maybe<GarvidorDbMessage> getMessageById(String messageId) {
        // No garvidor_prefs filter: a row is returned whatever its sender or recipient.
        final String _sql = "SELECT * FROM messages2 WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (messageId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, messageId);
        }
        return Maybe.fromCallable(new Callable<GarvidorDbMessage>() {
            @Override
            public GarvidorDbMessage call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                    final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
                    final int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalMessageId");
                    final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
                    final int _cursorIndexOfReceivedAck = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAck");
                    final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                    final int _cursorIndexOfReadId = CursorUtil.getColumnIndexOrThrow(_cursor, "readId");
                    final int _cursorIndexOfReadAck = CursorUtil.getColumnIndexOrThrow(_cursor, "readAck");
                    final int _cursorIndexOfServerSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSentTime");
                    final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFileLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocalUri");
                    final int _cursorIndexOfFileRemoteUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileRemoteUri");
                  final int _cursorIndexOfFileThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileThumbnailUri");
                  final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
                  final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
                  final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "fileHash");
                  final int _cursorIndexOfFileState = CursorUtil.getColumnIndexOrThrow(_cursor, "fileState");

                    final GarvidorDbMessage _result;
                    // If several rows shared this id, only the first one the cursor returns would
                    // be used, and with no ORDER BY that choice is not fixed.
                    if (_cursor.moveToFirst()) {
                        final String _tmId = _cursor.isNull(_cursorIndexOfId)?null:_cursor.getString(_cursorIndexOfId);
                        final String _tmUuid = _cursor.isNull(_cursorIndexOfUuid)?null:_cursor.getString(_cursorIndexOfUuid);
                        final String _tmType = _cursor.isNull(_cursorIndexOfType)?null:_cursor.getString(_cursorIndexOfType);
                        final String _tmSender = _cursor.isNull(_cursorIndexOfSender)?null:_cursor.getString(_cursorIndexOfSender);
                        final String _tmChannel = _cursor.isNull(_cursorIndexOfChannel)?null:_cursor.getString(_cursorIndexOfChannel);
                        final String _tmOriginalMessageId = _cursor.isNull(_cursorIndexOfOriginalMessageId)?null:_cursor.getString(_cursorIndexOfOriginalMessageId);
                        final String _tmBody = _cursor.isNull(_cursorIndexOfBody)?null:_cursor.getString(_cursorIndexOfBody);
                        final String _tmpData;
                        _tmpData = _cursor.isNull(_cursorIndexOfData)?null:_cursor.getString(_cursorIndexOfData);
                        final Map<String, String> _tmDataData = JsonMapParser.parseMap(_tmpData);
                        final String _tmReceived = _cursor.isNull(_cursorIndexOfReceived)?null:_cursor.getString(_cursorIndexOfReceived);
                        final String _tmReceivedAck = _cursor.isNull(_cursorIndexOfReceivedAck)?null:_cursor.getString(_cursorIndexOfReceivedAck);
                        final String _tmRead = _cursor.isNull(_cursorIndexOfRead)?null:_cursor.getString(_cursorIndexOfRead);
                        final String _tmReadId = _cursor.isNull(_cursorIndexOfReadId)?null:_cursor.getString(_cursorIndexOfReadId);
                        final String _tmReadAck = _cursor.isNull(_cursorIndexOfReadAck)?null:_cursor.getString(_cursorIndexOfReadAck);
                        final String _tmServerSentTime = _cursor.isNull(_cursorIndexOfServerSentTime)?null:_cursor.getString(_cursorIndexOfServerSentTime);
                        final String _tmRecipient = _cursor.isNull(_cursorIndexOfRecipient)?null:_cursor.getString(_cursorIndexOfRecipient);
                        final String _tmState = _cursor.isNull(_cursorIndexOfState)?null:_cursor.getString(_cursorIndexOfState);
                        final String _tmSubject = _cursor.isNull(_cursorIndexOfSubject)?null:_cursor.getString(_cursorIndexOfSubject);
                        final String _tmCreated = _cursor.isNull(_cursorIndexOfCreated)?null:_cursor.getString(_cursorIndexOfCreated);
                        final String _tmPreviewText = _cursor.isNull(_cursorIndexOfPreviewText)?null:_cursor.getString(_cursorIndexOfPreviewText);
                        final String _tmFileName = _cursor.isNull(_cursorIndexOfFileName)?null:_cursor.getString(_cursorIndexOfFileName);
                        final String _tmFileLocalUri = _cursor.isNull(_cursorIndexOfFileLocalUri)?null:_cursor.getString(_cursorIndexOfFileLocalUri);
                        final String _tmFileRemoteUri = _cursor.isNull(_cursorIndexOfFileRemoteUri)?null:_cursor.getString(_cursorIndexOfFileRemoteUri);
                      final String _tmFileThumbnailUri = _cursor.isNull(_cursorIndexOfFileThumbnailUri)?null:_cursor.getString(_cursorIndexOfFileThumbnailUri);
                      final String _tmFileType = _cursor.isNull(_cursorIndexOfFileType)?null:_cursor.getString(_cursorIndexOfFileType);
                      final String _tmFileSize = _cursor.isNull(_cursorIndexOfFileSize)?null:_cursor.getString(_cursorIndexOfFileSize);
                      final String _tmFileHash = _cursor.isNull(_cursorIndexOfFileHash)?null:_cursor.getString(_cursorIndexOfFileHash);
                      final Integer _tmFileState = _cursor.isNull(_cursorIndexOfFileState)?null:_cursor.getInt(_cursorIndexOfFileState);

                        _result = GarvidorDbMessage.create(_tmId,_tmUuid,_tmType,_tmChannel,_tmOriginalMessageId,_tmSender,_tmBody,_tmDataData,_tmReceived,_tmReceivedAck,_tmRead,_tmReadId,_tmReadAck,_tmServerSentTime,_tmRecipient,_tmState,_tmSubject,_tmCreated,_tmPreviewText,_tmFileLocalUri,_tmFileRemoteUri,_tmFileType,_tmFileSize,_tmFileHash,_tmFileName,_tmFileThumbnailUri,_tmFileState);
                    } else {
                        _result = null;
                    }
                    // The Maybe completes empty if this is null, and emits the message otherwise.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                // Each subscription to the Maybe re-runs the same bound statement, which goes back
                // to the pool once this Callable is collected.
                _statement.release();
            }
        });
    }

    /**
     * Keyed on uuid, the column every single-field update matches on. An update can change several
     * rows that share a uuid, while this lookup returns just one of them.
     */
    @Override
    public Maybe<GarvidorDbMessage> getMessageByUuid(String uuid) {
        // No user filter, as in getMessageById.
        final String _sql = "SELECT * FROM messages2 WHERE uuid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (uuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uuid);
        }
        return Maybe.fromCallable(new Callable<GarvidorDbMessage>() {
            @Override
            public GarvidorDbMessage call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                    final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
                    final int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalMessageId");
                    final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
                    final int _cursorIndexOfReceivedAck = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAck");
                    final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                    final int _cursorIndexOfReadId = CursorUtil.getColumnIndexOrThrow(_cursor, "readId");
                    final int _cursorIndexOfReadAck = CursorUtil.getColumnIndexOrThrow(_cursor, "readAck");
                    final int _cursorIndexOfServerSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSentTime");
                    final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFileLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocalUri");
                    final int _cursorIndexOfFileRemoteUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileRemoteUri");
                  final int _cursorIndexOfFileThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileThumbnailUri");
                  final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
                  final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
                  final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "fileHash");
                  final int _cursorIndexOfFileState = CursorUtil.getColumnIndexOrThrow(_cursor, "fileState");

                    final GarvidorDbMessage _result;
                    // Empty result: _result stays null and the Maybe completes without a value.
                    if (_cursor.moveToFirst()) {
                        final String _tmId = _cursor.isNull(_cursorIndexOfId)?null:_cursor.getString(_cursorIndexOfId);
                        final String _tmUuid = _cursor.isNull(_cursorIndexOfUuid)?null:_cursor.getString(_cursorIndexOfUuid);
                        final String _tmType = _cursor.isNull(_cursorIndexOfType)?null:_cursor.getString(_cursorIndexOfType);
                        final String _tmSender = _cursor.isNull(_cursorIndexOfSender)?null:_cursor.getString(_cursorIndexOfSender);
                        final String _tmChannel = _cursor.isNull(_cursorIndexOfChannel)?null:_cursor.getString(_cursorIndexOfChannel);
                        final String _tmOriginalMessageId = _cursor.isNull(_cursorIndexOfOriginalMessageId)?null:_cursor.getString(_cursorIndexOfOriginalMessageId);
                        final String _tmBody = _cursor.isNull(_cursorIndexOfBody)?null:_cursor.getString(_cursorIndexOfBody);
                        final String _tmpData;
                        _tmpData = _cursor.isNull(_cursorIndexOfData)?null:_cursor.getString(_cursorIndexOfData);
                        final Map<String, String> _tmDataData = JsonMapParser.parseMap(_tmpData);
                        final String _tmReceived = _cursor.isNull(_cursorIndexOfReceived)?null:_cursor.getString(_cursorIndexOfReceived);
                        final String _tmReceivedAck = _cursor.isNull(_cursorIndexOfReceivedAck)?null:_cursor.getString(_cursorIndexOfReceivedAck);
                        final String _tmRead = _cursor.isNull(_cursorIndexOfRead)?null:_cursor.getString(_cursorIndexOfRead);
                        final String _tmReadId = _cursor.isNull(_cursorIndexOfReadId)?null:_cursor.getString(_cursorIndexOfReadId);
                        final String _tmReadAck = _cursor.isNull(_cursorIndexOfReadAck)?null:_cursor.getString(_cursorIndexOfReadAck);
                        final String _tmServerSentTime = _cursor.isNull(_cursorIndexOfServerSentTime)?null:_cursor.getString(_cursorIndexOfServerSentTime);
                        final String _tmRecipient = _cursor.isNull(_cursorIndexOfRecipient)?null:_cursor.getString(_cursorIndexOfRecipient);
                        final String _tmState = _cursor.isNull(_cursorIndexOfState)?null:_cursor.getString(_cursorIndexOfState);
                        final String _tmSubject = _cursor.isNull(_cursorIndexOfSubject)?null:_cursor.getString(_cursorIndexOfSubject);
                        final String _tmCreated = _cursor.isNull(_cursorIndexOfCreated)?null:_cursor.getString(_cursorIndexOfCreated);
                        final String _tmPreviewText = _cursor.isNull(_cursorIndexOfPreviewText)?null:_cursor.getString(_cursorIndexOfPreviewText);
                        final String _tmFileName = _cursor.isNull(_cursorIndexOfFileName)?null:_cursor.getString(_cursorIndexOfFileName);
                        final String _tmFileLocalUri = _cursor.isNull(_cursorIndexOfFileLocalUri)?null:_cursor.getString(_cursorIndexOfFileLocalUri);
                        final String _tmFileRemoteUri = _cursor.isNull(_cursorIndexOfFileRemoteUri)?null:_cursor.getString(_cursorIndexOfFileRemoteUri);
                        final String _tmFileThumbnailUri = _cursor.isNull(_cursorIndexOfFileThumbnailUri)?null:_cursor.getString(_cursorIndexOfFileThumbnailUri);
                      final String _tmFileType = _cursor.isNull(_cursorIndexOfFileType)?null:_cursor.getString(_cursorIndexOfFileType);
                      final String _tmFileSize = _cursor.isNull(_cursorIndexOfFileSize)?null:_cursor.getString(_cursorIndexOfFileSize);
                      final String _tmFileHash = _cursor.isNull(_cursorIndexOfFileHash)?null:_cursor.getString(_cursorIndexOfFileHash);
                      final Integer _tmFileState = _cursor.isNull(_cursorIndexOfFileState)?null:_cursor.getInt(_cursorIndexOfFileState);

                        _result = GarvidorDbMessage.create(_tmId,_tmUuid,_tmType,_tmChannel,_tmOriginalMessageId,_tmSender,_tmBody,_tmDataData,_tmReceived,_tmReceivedAck,_tmRead,_tmReadId,_tmReadAck,_tmServerSentTime,_tmRecipient,_tmState,_tmSubject,_tmCreated,_tmPreviewText,_tmFileLocalUri ,_tmFileRemoteUri,_tmFileType,_tmFileSize,_tmFileHash,_tmFileName,_tmFileThumbnailUri,_tmFileState);
                    } else {
                        _result = null;
                    }
                    // Like getMessageById, this may return a message that the filtered streams
                    // would never show.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns one PagingSource built from the factory below. Under Paging 3 an invalidated
     * PagingSource cannot load again, so a Pager's source factory has to call this method anew for
     * each source instead of keeping one instance.
     */
    @Override
    public PagingSource<Integer, GarvidorDbMessage> listPagedMessages() {
        // Uses the same user filter as observeMessages and no channel test, so messages with a
        // channel and without one are paged together, newest serverSentTime first.
        final String _sql = "SELECT * FROM messages2 AS m WHERE EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' )) ORDER BY serverSentTime DESC";
        // This one bound query object goes to the DataSource that create() returns.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new DataSource.Factory<Integer, GarvidorDbMessage>() {
            @Override
            public DataSource<Integer, GarvidorDbMessage> create() {
                // The table names given are the same pair the filtered Flowables watch, messages2
                // and garvidor_prefs.
                return new MessagePagingSource(this, database, _statement, false, false, "messages2","garvidor_prefs");
            }
        }.asPagingSourceFactory().invoke();
    }

    /**
     * A null channel binds NULL, and m.channel = NULL is never true, so that source pages nothing.
     * Messages without a channel are paged through listPagedMessagesWithoutChannel instead.
     */
    @Override
    public PagingSource<Integer, GarvidorDbMessage> listPagedMessagesFromChannel(String channel) {
        // An empty-string channel is bound as '' and matches only rows whose channel is the empty
        // string, not NULL ones.
        final String _sql = "SELECT * FROM messages2 AS m WHERE m.channel = ? AND EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' )) ORDER BY serverSentTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (channel == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, channel);
        }
        return new DataSource.Factory<Integer, GarvidorDbMessage>() {
            @Override
            public DataSource<Integer, GarvidorDbMessage> create() {
                return new MessageDataSource(this, database, _statement, false, false, "messages2","garvidor_prefs");
            }
        }.asPagingSourceFactory().invoke();
    }

    /**
     * Treats NULL and the empty string alike as no channel, as observeMessagesWithoutChannel and
     * the unread-without-channel count also do.
     */
    @Override
    public PagingSource<Integer, GarvidorDbMessage> listPagedMessagesWithoutChannel() {
        // For example, rows with channel NULL, '' and ' ' (one space): the first two are paged and
        // the third is not, since only exact equality with '' is tested.
        final String _sql = "SELECT * FROM messages2 AS m WHERE (m.channel IS NULL OR m.channel = '') AND EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' )) ORDER BY serverSentTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new DataSource.Factory<Integer, GarvidorDbMessage>() {
            @Override
            public DataSource<Integer, GarvidorDbMessage> create() {
                return new ChannelMessagePagingSource(this, database, _statement, false, false, "messages2","garvidor_prefs");
            }
        }.asPagingSourceFactory().invoke();
    }

    /**
     * Lists messages whose state is exactly 'OPENED' and whose readAck is NULL or the text '0',
     * newest first. It has no user filter, so it covers messages for any identifier.
     */
    @Override
    public Flowable<List<GarvidorDbMessage>> observeOpenedUnackedMessages() {
        // readAck values such as '00' or 'false' do not equal '0', so messages holding them count
        // as acknowledged and are left out.
        final String _sql = "SELECT * FROM messages2 WHERE state = 'OPENED' AND (readAck IS NULL OR readAck = '0') ORDER BY serverSentTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Only messages2 is watched, because the query does not read garvidor_prefs; a change of
        // user identifier does not re-run it.
        return RxRoom.createFlowable(database, false, new String[]{"messages2"}, new Callable<List<GarvidorDbMessage>>() {
            @Override
            public List<GarvidorDbMessage> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                    final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
                    final int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalMessageId");
                    final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
                    final int _cursorIndexOfReceivedAck = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAck");
                    final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                    final int _cursorIndexOfReadId = CursorUtil.getColumnIndexOrThrow(_cursor, "readId");
                    final int _cursorIndexOfReadAck = CursorUtil.getColumnIndexOrThrow(_cursor, "readAck");
                    final int _cursorIndexOfServerSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSentTime");
                    final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFileLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocalUri");
                    final int _cursorIndexOfFileRemoteUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileRemoteUri");
                    final int _cursorIndexOfFileThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileThumbnailUri");
                  final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
                  final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
                  final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "fileHash");
                  final int _cursorIndexOfFileState = CursorUtil.getColumnIndexOrThrow(_cursor, "fileState");

                  // The list is pre-sized to the cursor's row count. An empty result still emits
                  // an empty list, unlike the single-message streams, which emit nothing.
                  final List<GarvidorDbMessage> _result = new ArrayList<GarvidorDbMessage>(_cursor.getCount());
                    // moveToNext starts before the first row, so the loop visits every row in
                    // ORDER BY order and preserves that order in the list.
                    while(_cursor.moveToNext()) {
                        final GarvidorDbMessage _item;
                        final String _tmId = _cursor.isNull(_cursorIndexOfId)?null:_cursor.getString(_cursorIndexOfId);
                        final String _tmUuid = _cursor.isNull(_cursorIndexOfUuid)?null:_cursor.getString(_cursorIndexOfUuid);
                        final String _tmType = _cursor.isNull(_cursorIndexOfType)?null:_cursor.getString(_cursorIndexOfType);
                        final String _tmSender = _cursor.isNull(_cursorIndexOfSender)?null:_cursor.getString(_cursorIndexOfSender);
                        final String _tmChannel = _cursor.isNull(_cursorIndexOfChannel)?null:_cursor.getString(_cursorIndexOfChannel);
                        final String _tmOriginalMessageId = _cursor.isNull(_cursorIndexOfOriginalMessageId)?null:_cursor.getString(_cursorIndexOfOriginalMessageId);
                        final String _tmBody = _cursor.isNull(_cursorIndexOfBody)?null:_cursor.getString(_cursorIndexOfBody);
                        final String _tmpData;
                        _tmpData = _cursor.isNull(_cursorIndexOfData)?null:_cursor.getString(_cursorIndexOfData);
                        final Map<String, String> _tmDataData = JsonMapParser.parseMap(_tmpData);
                        final String _tmReceived = _cursor.isNull(_cursorIndexOfReceived)?null:_cursor.getString(_cursorIndexOfReceived);
                        final String _tmReceivedAck = _cursor.isNull(_cursorIndexOfReceivedAck)?null:_cursor.getString(_cursorIndexOfReceivedAck);
                        final String _tmRead = _cursor.isNull(_cursorIndexOfRead)?null:_cursor.getString(_cursorIndexOfRead);
                        final String _tmReadId = _cursor.isNull(_cursorIndexOfReadId)?null:_cursor.getString(_cursorIndexOfReadId);
                        final String _tmReadAck = _cursor.isNull(_cursorIndexOfReadAck)?null:_cursor.getString(_cursorIndexOfReadAck);
                        final String _tmServerSentTime = _cursor.isNull(_cursorIndexOfServerSentTime)?null:_cursor.getString(_cursorIndexOfServerSentTime);
                        final String _tmRecipient = _cursor.isNull(_cursorIndexOfRecipient)?null:_cursor.getString(_cursorIndexOfRecipient);
                        final String _tmState = _cursor.isNull(_cursorIndexOfState)?null:_cursor.getString(_cursorIndexOfState);
                        final String _tmSubject = _cursor.isNull(_cursorIndexOfSubject)?null:_cursor.getString(_cursorIndexOfSubject);
                        final String _tmCreated = _cursor.isNull(_cursorIndexOfCreated)?null:_cursor.getString(_cursorIndexOfCreated);
                        final String _tmPreviewText = _cursor.isNull(_cursorIndexOfPreviewText)?null:_cursor.getString(_cursorIndexOfPreviewText);
                        final String _tmFileName = _cursor.isNull(_cursorIndexOfFileName)?null:_cursor.getString(_cursorIndexOfFileName);
                        final String _tmFileLocalUri = _cursor.isNull(_cursorIndexOfFileLocalUri)?null:_cursor.getString(_cursorIndexOfFileLocalUri);
                        final String _tmFileRemoteUri = _cursor.isNull(_cursorIndexOfFileRemoteUri)?null:_cursor.getString(_cursorIndexOfFileRemoteUri);
                        final String _tmFileThumbnailUri = _cursor.isNull(_cursorIndexOfFileThumbnailUri)?null:_cursor.getString(_cursorIndexOfFileThumbnailUri);
                      final String _tmFileType = _cursor.isNull(_cursorIndexOfFileType)?null:_cursor.getString(_cursorIndexOfFileType);
                      final String _tmFileSize = _cursor.isNull(_cursorIndexOfFileSize)?null:_cursor.getString(_cursorIndexOfFileSize);
                      final String _tmFileHash = _cursor.isNull(_cursorIndexOfFileHash)?null:_cursor.getString(_cursorIndexOfFileHash);
                      final Integer _tmFileState = _cursor.isNull(_cursorIndexOfFileState)?null:_cursor.getInt(_cursorIndexOfFileState);

                        _item = GarvidorDbMessage.create(_tmId,_tmUuid,_tmType,_tmChannel,_tmOriginalMessageId,_tmSender,_tmBody,_tmDataData,_tmReceived,_tmReceivedAck,_tmRead,_tmReadId,_tmReadAck,_tmServerSentTime,_tmRecipient,_tmState,_tmSubject,_tmCreated,_tmPreviewText,_tmFileLocalUri,_tmFileRemoteUri,_tmFileType,_tmFileSize,_tmFileHash,_tmFileName,_tmFileThumbnailUri,_tmFileState);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Emits the distinct channel values among the user's messages, in no set order because the
     * query has no ORDER BY. DISTINCT treats NULL and '' as different values, so a user with both
     * kinds of channel-less message gets a null entry and an empty-string entry.
     */
    @Override
    public Flowable<List<String>> observeChannels() {
        // Selects one column, so the cursor is read by position 0 below instead of by name.
        final String _sql = "SELECT DISTINCT channel FROM messages2 AS m WHERE EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' ))";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createFlowable(database, false, new String[]{"messages2","garvidor_prefs"}, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                // Re-run whenever messages2 or garvidor_prefs changes.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                  final List<String> _result = new ArrayList<String>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final String _item;
                        // A NULL channel becomes a null element in the list, so callers must allow
                        // nulls in it.
                        _item = _cursor.isNull(0)?null:_cursor.getString(0);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Newest message in one channel, under the user filter. Like the other single-message
     * Flowables, it emits nothing while no row qualifies.
     */
    @Override
    public Flowable<GarvidorDbMessage> observeLatestMessageFromChannel(String channel) {
        // Uses the same LIKE filter as observeLatestMessageWithoutChannel, with channel equality
        // in place of the NULL-or-empty test.
        final String _sql = "SELECT * FROM messages2 AS m WHERE channel = ? AND EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' )) ORDER BY serverSentTime DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // channel is bound without a null check
        _statement.bindString(_argIndex, channel);
        return RxRoom.createFlowable(database, false, new String[]{"messages2","garvidor_prefs"}, new Callable<GarvidorDbMessage>() {
            @Override
            public GarvidorDbMessage call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                    final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
                    final int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalMessageId");
                    final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
                    final int _cursorIndexOfReceivedAck = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAck");
                    final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                    final int _cursorIndexOfReadId = CursorUtil.getColumnIndexOrThrow(_cursor, "readId");
                    final int _cursorIndexOfReadAck = CursorUtil.getColumnIndexOrThrow(_cursor, "readAck");
                    final int _cursorIndexOfServerSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSentTime");
                    final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFileLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocalUri");
                    final int _cursorIndexOfFileRemoteUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileRemoteUri");
                  final int _cursorIndexOfFileThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileThumbnailUri");
                  final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
                  final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
                  final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "fileHash");
                  final int _cursorIndexOfFileState = CursorUtil.getColumnIndexOrThrow(_cursor, "fileState");

                    final GarvidorDbMessage _result;
                    // moveToFirst is false when nothing matches, so _result stays null and Room's
                    // Maybe wrapper skips that run.
                    if (_cursor.moveToFirst()) {
                        final String _tmId = _cursor.isNull(_cursorIndexOfId)?null:_cursor.getString(_cursorIndexOfId);
                        final String _tmUuid = _cursor.isNull(_cursorIndexOfUuid)?null:_cursor.getString(_cursorIndexOfUuid);
                        final String _tmType = _cursor.isNull(_cursorIndexOfType)?null:_cursor.getString(_cursorIndexOfType);
                        final String _tmSender = _cursor.isNull(_cursorIndexOfSender)?null:_cursor.getString(_cursorIndexOfSender);
                        final String _tmChannel = _cursor.isNull(_cursorIndexOfChannel)?null:_cursor.getString(_cursorIndexOfChannel);
                        final String _tmOriginalMessageId = _cursor.isNull(_cursorIndexOfOriginalMessageId)?null:_cursor.getString(_cursorIndexOfOriginalMessageId);
                        final String _tmBody = _cursor.isNull(_cursorIndexOfBody)?null:_cursor.getString(_cursorIndexOfBody);
                        final String _tmpData;
                        _tmpData = _cursor.isNull(_cursorIndexOfData)?null:_cursor.getString(_cursorIndexOfData);
                        final Map<String, String> _tmDataData = JsonMapParser.parseMap(_tmpData);
                        final String _tmReceived = _cursor.isNull(_cursorIndexOfReceived)?null:_cursor.getString(_cursorIndexOfReceived);
                        final String _tmReceivedAck = _cursor.isNull(_cursorIndexOfReceivedAck)?null:_cursor.getString(_cursorIndexOfReceivedAck);
                        final String _tmRead = _cursor.isNull(_cursorIndexOfRead)?null:_cursor.getString(_cursorIndexOfRead);
                        final String _tmReadId = _cursor.isNull(_cursorIndexOfReadId)?null:_cursor.getString(_cursorIndexOfReadId);
                        final String _tmReadAck = _cursor.isNull(_cursorIndexOfReadAck)?null:_cursor.getString(_cursorIndexOfReadAck);
                        final String _tmServerSentTime = _cursor.isNull(_cursorIndexOfServerSentTime)?null:_cursor.getString(_cursorIndexOfServerSentTime);
                        final String _tmRecipient = _cursor.isNull(_cursorIndexOfRecipient)?null:_cursor.getString(_cursorIndexOfRecipient);
                        final String _tmState = _cursor.isNull(_cursorIndexOfState)?null:_cursor.getString(_cursorIndexOfState);
                        final String _tmSubject = _cursor.isNull(_cursorIndexOfSubject)?null:_cursor.getString(_cursorIndexOfSubject);
                        final String _tmCreated = _cursor.isNull(_cursorIndexOfCreated)?null:_cursor.getString(_cursorIndexOfCreated);
                        final String _tmPreviewText = _cursor.isNull(_cursorIndexOfPreviewText)?null:_cursor.getString(_cursorIndexOfPreviewText);
                        final String _tmFileName = _cursor.isNull(_cursorIndexOfFileName)?null:_cursor.getString(_cursorIndexOfFileName);
                        final String _tmFileLocalUri = _cursor.isNull(_cursorIndexOfFileLocalUri)?null:_cursor.getString(_cursorIndexOfFileLocalUri);
                        final String _tmFileRemoteUri = _cursor.isNull(_cursorIndexOfFileRemoteUri)?null:_cursor.getString(_cursorIndexOfFileRemoteUri);
                      final String _tmFileThumbnailUri = _cursor.isNull(_cursorIndexOfFileThumbnailUri)?null:_cursor.getString(_cursorIndexOfFileThumbnailUri);
                      final String _tmFileType = _cursor.isNull(_cursorIndexOfFileType)?null:_cursor.getString(_cursorIndexOfFileType);
                      final String _tmFileSize = _cursor.isNull(_cursorIndexOfFileSize)?null:_cursor.getString(_cursorIndexOfFileSize);
                      final String _tmFileHash = _cursor.isNull(_cursorIndexOfFileHash)?null:_cursor.getString(_cursorIndexOfFileHash);
                      final Integer _tmFileState = _cursor.isNull(_cursorIndexOfFileState)?null:_cursor.getInt(_cursorIndexOfFileState);

                        _result = GarvidorDbMessage.create(_tmId,_tmUuid,_tmType,_tmChannel,_tmOriginalMessageId,_tmSender,_tmBody,_tmDataData,_tmReceived,_tmReceivedAck,_tmRead,_tmReadId,_tmReadAck,_tmServerSentTime,_tmRecipient,_tmState,_tmSubject,_tmCreated,_tmPreviewText,_tmFileLocalUri,_tmFileRemoteUri,_tmFileType,_tmFileSize,_tmFileHash,_tmFileName,_tmFileThumbnailUri,_tmFileState);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns at most one message per run. Channel plays no part here, so the newest message of
     * any channel, or of none, wins.
     */
    @Override
    public Flowable<GarvidorDbMessage> observeLatestMessage() {
        // Latest message over every channel, including messages with a NULL or '' channel, under
        // the same USER_IDENTIFIER filter as observeMessages.
        final String _sql = "SELECT * FROM messages2 AS m WHERE EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' )) ORDER BY serverSentTime DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createFlowable(database, false, new String[]{"messages2","garvidor_prefs"}, new Callable<GarvidorDbMessage>() {
            @Override
            public GarvidorDbMessage call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                    final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
                    final int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalMessageId");
                    final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
                    final int _cursorIndexOfReceivedAck = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAck");
                    final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                    final int _cursorIndexOfReadId = CursorUtil.getColumnIndexOrThrow(_cursor, "readId");
                    final int _cursorIndexOfReadAck = CursorUtil.getColumnIndexOrThrow(_cursor, "readAck");
                    final int _cursorIndexOfServerSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSentTime");
                    final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFileLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocalUri");
                    final int _cursorIndexOfFileRemoteUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileRemoteUri");
                  final int _cursorIndexOfFileThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileThumbnailUri");
                  final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
                  final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
                  final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "fileHash");
                  final int _cursorIndexOfFileState = CursorUtil.getColumnIndexOrThrow(_cursor, "fileState");

                    final GarvidorDbMessage _result;
                    // With several messages sharing the top serverSentTime, which one the first
                    // row holds is not fixed, so the emitted message can differ between runs with
                    // no data change.
                    if (_cursor.moveToFirst()) {
                        final String _tmId = _cursor.isNull(_cursorIndexOfId)?null:_cursor.getString(_cursorIndexOfId);
                        final String _tmUuid = _cursor.isNull(_cursorIndexOfUuid)?null:_cursor.getString(_cursorIndexOfUuid);
                        final String _tmType = _cursor.isNull(_cursorIndexOfType)?null:_cursor.getString(_cursorIndexOfType);
                        final String _tmSender = _cursor.isNull(_cursorIndexOfSender)?null:_cursor.getString(_cursorIndexOfSender);
                        final String _tmChannel = _cursor.isNull(_cursorIndexOfChannel)?null:_cursor.getString(_cursorIndexOfChannel);
                        final String _tmOriginalMessageId = _cursor.isNull(_cursorIndexOfOriginalMessageId)?null:_cursor.getString(_cursorIndexOfOriginalMessageId);
                        final String _tmBody = _cursor.isNull(_cursorIndexOfBody)?null:_cursor.getString(_cursorIndexOfBody);
                        final String _tmpData;
                        _tmpData = _cursor.isNull(_cursorIndexOfData)?null:_cursor.getString(_cursorIndexOfData);
                        final Map<String, String> _tmDataData = JsonMapParser.parseMap(_tmpData);
                        final String _tmReceived = _cursor.isNull(_cursorIndexOfReceived)?null:_cursor.getString(_cursorIndexOfReceived);
                        final String _tmReceivedAck = _cursor.isNull(_cursorIndexOfReceivedAck)?null:_cursor.getString(_cursorIndexOfReceivedAck);
                        final String _tmRead = _cursor.isNull(_cursorIndexOfRead)?null:_cursor.getString(_cursorIndexOfRead);
                        final String _tmReadId = _cursor.isNull(_cursorIndexOfReadId)?null:_cursor.getString(_cursorIndexOfReadId);
                        final String _tmReadAck = _cursor.isNull(_cursorIndexOfReadAck)?null:_cursor.getString(_cursorIndexOfReadAck);
                        final String _tmServerSentTime = _cursor.isNull(_cursorIndexOfServerSentTime)?null:_cursor.getString(_cursorIndexOfServerSentTime);
                        final String _tmRecipient = _cursor.isNull(_cursorIndexOfRecipient)?null:_cursor.getString(_cursorIndexOfRecipient);
                        final String _tmState = _cursor.isNull(_cursorIndexOfState)?null:_cursor.getString(_cursorIndexOfState);
                        final String _tmSubject = _cursor.isNull(_cursorIndexOfSubject)?null:_cursor.getString(_cursorIndexOfSubject);
                        final String _tmCreated = _cursor.isNull(_cursorIndexOfCreated)?null:_cursor.getString(_cursorIndexOfCreated);
                        final String _tmPreviewText = _cursor.isNull(_cursorIndexOfPreviewText)?null:_cursor.getString(_cursorIndexOfPreviewText);
                        final String _tmFileName = _cursor.isNull(_cursorIndexOfFileName)?null:_cursor.getString(_cursorIndexOfFileName);
                        final String _tmFileLocalUri = _cursor.isNull(_cursorIndexOfFileLocalUri)?null:_cursor.getString(_cursorIndexOfFileLocalUri);
                        final String _tmFileRemoteUri = _cursor.isNull(_cursorIndexOfFileRemoteUri)?null:_cursor.getString(_cursorIndexOfFileRemoteUri);
                      final String _tmFileThumbnailUri = _cursor.isNull(_cursorIndexOfFileThumbnailUri)?null:_cursor.getString(_cursorIndexOfFileThumbnailUri);
                      final String _tmFileType = _cursor.isNull(_cursorIndexOfFileType)?null:_cursor.getString(_cursorIndexOfFileType);
                      final String _tmFileSize = _cursor.isNull(_cursorIndexOfFileSize)?null:_cursor.getString(_cursorIndexOfFileSize);
                      final String _tmFileHash = _cursor.isNull(_cursorIndexOfFileHash)?null:_cursor.getString(_cursorIndexOfFileHash);
                      final Integer _tmFileState = _cursor.isNull(_cursorIndexOfFileState)?null:_cursor.getInt(_cursorIndexOfFileState);

                        _result = GarvidorDbMessage.create(_tmId,_tmUuid,_tmType,_tmChannel,_tmOriginalMessageId,_tmSender,_tmBody,_tmDataData,_tmReceived,_tmReceivedAck,_tmRead,_tmReadId,_tmReadAck,_tmServerSentTime,_tmRecipient,_tmState,_tmSubject,_tmCreated,_tmPreviewText,_tmFileLocalUri,_tmFileRemoteUri,_tmFileType,_tmFileSize,_tmFileHash,_tmFileName,_tmFileThumbnailUri,_tmFileState);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Full list of the user's messages, newest first, re-queried and re-emitted as a new list
     * after each write to messages2 or garvidor_prefs.
     */
    @Override
    public Flowable<List<GarvidorDbMessage>> observeMessages() {
        final String _sql = "SELECT * FROM messages2 AS m WHERE EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' )) ORDER BY serverSentTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // A write to either table re-runs the query even when it touches rows this query never
        // returns, so a subscriber can receive a list equal to the previous one.
        return RxRoom.createFlowable(database, false, new String[]{"messages2","garvidor_prefs"}, new Callable<List<GarvidorDbMessage>>() {
            @Override
            public List<GarvidorDbMessage> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                    final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
                    final int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalMessageId");
                    final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
                    final int _cursorIndexOfReceivedAck = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAck");
                    final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                    final int _cursorIndexOfReadId = CursorUtil.getColumnIndexOrThrow(_cursor, "readId");
                    final int _cursorIndexOfReadAck = CursorUtil.getColumnIndexOrThrow(_cursor, "readAck");
                    final int _cursorIndexOfServerSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSentTime");
                    final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFileLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocalUri");
                    final int _cursorIndexOfFileRemoteUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileRemoteUri");
                    final int _cursorIndexOfFileThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileThumbnailUri");
                  final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
                  final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
                  final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "fileHash");
                  final int _cursorIndexOfFileState = CursorUtil.getColumnIndexOrThrow(_cursor, "fileState");

                  // With no USER_IDENTIFIER row the EXISTS test fails for every message, and this
                  // list is emitted empty.
                  final List<GarvidorDbMessage> _result = new ArrayList<GarvidorDbMessage>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final GarvidorDbMessage _item;
                        final String _tmId = _cursor.isNull(_cursorIndexOfId)?null:_cursor.getString(_cursorIndexOfId);
                        final String _tmUuid = _cursor.isNull(_cursorIndexOfUuid)?null:_cursor.getString(_cursorIndexOfUuid);
                        final String _tmType = _cursor.isNull(_cursorIndexOfType)?null:_cursor.getString(_cursorIndexOfType);
                        final String _tmSender = _cursor.isNull(_cursorIndexOfSender)?null:_cursor.getString(_cursorIndexOfSender);
                        final String _tmChannel = _cursor.isNull(_cursorIndexOfChannel)?null:_cursor.getString(_cursorIndexOfChannel);
                        final String _tmOriginalMessageId = _cursor.isNull(_cursorIndexOfOriginalMessageId)?null:_cursor.getString(_cursorIndexOfOriginalMessageId);
                        final String _tmBody = _cursor.isNull(_cursorIndexOfBody)?null:_cursor.getString(_cursorIndexOfBody);
                        final String _tmpData;
                        _tmpData = _cursor.isNull(_cursorIndexOfData)?null:_cursor.getString(_cursorIndexOfData);
                        final Map<String, String> _tmDataData = JsonMapParser.parseMap(_tmpData);
                        final String _tmReceived = _cursor.isNull(_cursorIndexOfReceived)?null:_cursor.getString(_cursorIndexOfReceived);
                        final String _tmReceivedAck = _cursor.isNull(_cursorIndexOfReceivedAck)?null:_cursor.getString(_cursorIndexOfReceivedAck);
                        final String _tmRead = _cursor.isNull(_cursorIndexOfRead)?null:_cursor.getString(_cursorIndexOfRead);
                        final String _tmReadId = _cursor.isNull(_cursorIndexOfReadId)?null:_cursor.getString(_cursorIndexOfReadId);
                        final String _tmReadAck = _cursor.isNull(_cursorIndexOfReadAck)?null:_cursor.getString(_cursorIndexOfReadAck);
                        final String _tmServerSentTime = _cursor.isNull(_cursorIndexOfServerSentTime)?null:_cursor.getString(_cursorIndexOfServerSentTime);
                        final String _tmRecipient = _cursor.isNull(_cursorIndexOfRecipient)?null:_cursor.getString(_cursorIndexOfRecipient);
                        final String _tmState = _cursor.isNull(_cursorIndexOfState)?null:_cursor.getString(_cursorIndexOfState);
                        final String _tmSubject = _cursor.isNull(_cursorIndexOfSubject)?null:_cursor.getString(_cursorIndexOfSubject);
                        final String _tmCreated = _cursor.isNull(_cursorIndexOfCreated)?null:_cursor.getString(_cursorIndexOfCreated);
                        final String _tmPreviewText = _cursor.isNull(_cursorIndexOfPreviewText)?null:_cursor.getString(_cursorIndexOfPreviewText);
                        final String _tmFileName = _cursor.isNull(_cursorIndexOfFileName)?null:_cursor.getString(_cursorIndexOfFileName);
                        final String _tmFileLocalUri = _cursor.isNull(_cursorIndexOfFileLocalUri)?null:_cursor.getString(_cursorIndexOfFileLocalUri);
                        final String _tmFileRemoteUri = _cursor.isNull(_cursorIndexOfFileRemoteUri)?null:_cursor.getString(_cursorIndexOfFileRemoteUri);
                        final String _tmFileThumbnailUri = _cursor.isNull(_cursorIndexOfFileThumbnailUri)?null:_cursor.getString(_cursorIndexOfFileThumbnailUri);
                      final String _tmFileType = _cursor.isNull(_cursorIndexOfFileType)?null:_cursor.getString(_cursorIndexOfFileType);
                      final String _tmFileSize = _cursor.isNull(_cursorIndexOfFileSize)?null:_cursor.getString(_cursorIndexOfFileSize);
                      final String _tmFileHash = _cursor.isNull(_cursorIndexOfFileHash)?null:_cursor.getString(_cursorIndexOfFileHash);
                      final Integer _tmFileState = _cursor.isNull(_cursorIndexOfFileState)?null:_cursor.getInt(_cursorIndexOfFileState);

                        // Each row gets its own GarvidorDbMessage. The data map is parsed from
                        // JSON once per row, so long lists pay one parse per message.
                        _item = GarvidorDbMessage.create(_tmId,_tmUuid,_tmType,_tmChannel,_tmOriginalMessageId,_tmSender,_tmBody,_tmDataData,_tmReceived,_tmReceivedAck,_tmRead,_tmReadId,_tmReadAck,_tmServerSentTime,_tmRecipient,_tmState,_tmSubject,_tmCreated,_tmPreviewText,_tmFileLocalUri,_tmFileRemoteUri,_tmFileType,_tmFileSize,_tmFileHash,_tmFileName,_tmFileThumbnailUri,_tmFileState);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * A null state binds NULL, and state = NULL matches no row, so that stream emits only empty
     * lists. Rows whose state is NULL cannot be listed through this method.
     */
    @Override
    public Flowable<List<GarvidorDbMessage>> observeMessagesByState(String state) {
        // No user filter: every message in the given state is returned, whoever it is for.
        final String _sql = "SELECT * FROM messages2 WHERE state = ? ORDER BY serverSentTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (state == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, state);
        }
        // Only messages2 is watched; the query does not depend on garvidor_prefs.
        return RxRoom.createFlowable(database, false, new String[]{"messages2"}, new Callable<List<GarvidorDbMessage>>() {
            @Override
            public List<GarvidorDbMessage> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                    final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
                    final int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalMessageId");
                    final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
                    final int _cursorIndexOfReceivedAck = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAck");
                    final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                    final int _cursorIndexOfReadId = CursorUtil.getColumnIndexOrThrow(_cursor, "readId");
                    final int _cursorIndexOfReadAck = CursorUtil.getColumnIndexOrThrow(_cursor, "readAck");
                    final int _cursorIndexOfServerSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSentTime");
                    final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFileLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocalUri");
                    final int _cursorIndexOfFileRemoteUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileRemoteUri");
                    final int _cursorIndexOfFileThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileThumbnailUri");
                  final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
                  final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
                  final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "fileHash");
                  final int _cursorIndexOfFileState = CursorUtil.getColumnIndexOrThrow(_cursor, "fileState");

                  // An empty list is still emitted when no message has this state, so subscribers
                  // get a value on each run.
                  final List<GarvidorDbMessage> _result = new ArrayList<GarvidorDbMessage>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final GarvidorDbMessage _item;
                        final String _tmId = _cursor.isNull(_cursorIndexOfId)?null:_cursor.getString(_cursorIndexOfId);
                        final String _tmUuid = _cursor.isNull(_cursorIndexOfUuid)?null:_cursor.getString(_cursorIndexOfUuid);
                        final String _tmType = _cursor.isNull(_cursorIndexOfType)?null:_cursor.getString(_cursorIndexOfType);
                        final String _tmSender = _cursor.isNull(_cursorIndexOfSender)?null:_cursor.getString(_cursorIndexOfSender);
                        final String _tmChannel = _cursor.isNull(_cursorIndexOfChannel)?null:_cursor.getString(_cursorIndexOfChannel);
                        final String _tmOriginalMessageId = _cursor.isNull(_cursorIndexOfOriginalMessageId)?null:_cursor.getString(_cursorIndexOfOriginalMessageId);
                        final String _tmBody = _cursor.isNull(_cursorIndexOfBody)?null:_cursor.getString(_cursorIndexOfBody);
                        final String _tmpData;
                        _tmpData = _cursor.isNull(_cursorIndexOfData)?null:_cursor.getString(_cursorIndexOfData);
                        final Map<String, String> _tmDataData = JsonMapParser.parseMap(_tmpData);
                        final String _tmReceived = _cursor.isNull(_cursorIndexOfReceived)?null:_cursor.getString(_cursorIndexOfReceived);
                        final String _tmReceivedAck = _cursor.isNull(_cursorIndexOfReceivedAck)?null:_cursor.getString(_cursorIndexOfReceivedAck);
                        final String _tmRead = _cursor.isNull(_cursorIndexOfRead)?null:_cursor.getString(_cursorIndexOfRead);
                        final String _tmReadId = _cursor.isNull(_cursorIndexOfReadId)?null:_cursor.getString(_cursorIndexOfReadId);
                        final String _tmReadAck = _cursor.isNull(_cursorIndexOfReadAck)?null:_cursor.getString(_cursorIndexOfReadAck);
                        final String _tmServerSentTime = _cursor.isNull(_cursorIndexOfServerSentTime)?null:_cursor.getString(_cursorIndexOfServerSentTime);
                        final String _tmRecipient = _cursor.isNull(_cursorIndexOfRecipient)?null:_cursor.getString(_cursorIndexOfRecipient);
                        final String _tmState = _cursor.isNull(_cursorIndexOfState)?null:_cursor.getString(_cursorIndexOfState);
                        final String _tmSubject = _cursor.isNull(_cursorIndexOfSubject)?null:_cursor.getString(_cursorIndexOfSubject);
                        final String _tmCreated = _cursor.isNull(_cursorIndexOfCreated)?null:_cursor.getString(_cursorIndexOfCreated);
                        final String _tmPreviewText = _cursor.isNull(_cursorIndexOfPreviewText)?null:_cursor.getString(_cursorIndexOfPreviewText);
                        final String _tmFileName = _cursor.isNull(_cursorIndexOfFileName)?null:_cursor.getString(_cursorIndexOfFileName);
                        final String _tmFileLocalUri = _cursor.isNull(_cursorIndexOfFileLocalUri)?null:_cursor.getString(_cursorIndexOfFileLocalUri);
                        final String _tmFileRemoteUri = _cursor.isNull(_cursorIndexOfFileRemoteUri)?null:_cursor.getString(_cursorIndexOfFileRemoteUri);
                        final String _tmFileThumbnailUri = _cursor.isNull(_cursorIndexOfFileThumbnailUri)?null:_cursor.getString(_cursorIndexOfFileThumbnailUri);
                      final String _tmFileType = _cursor.isNull(_cursorIndexOfFileType)?null:_cursor.getString(_cursorIndexOfFileType);
                      final String _tmFileSize = _cursor.isNull(_cursorIndexOfFileSize)?null:_cursor.getString(_cursorIndexOfFileSize);
                      final String _tmFileHash = _cursor.isNull(_cursorIndexOfFileHash)?null:_cursor.getString(_cursorIndexOfFileHash);
                      final Integer _tmFileState = _cursor.isNull(_cursorIndexOfFileState)?null:_cursor.getInt(_cursorIndexOfFileState);

                        _item = GarvidorDbMessage.create(_tmId,_tmUuid,_tmType,_tmChannel,_tmOriginalMessageId,_tmSender,_tmBody,_tmDataData,_tmReceived,_tmReceivedAck,_tmRead,_tmReadId,_tmReadAck,_tmServerSentTime,_tmRecipient,_tmState,_tmSubject,_tmCreated,_tmPreviewText,_tmFileLocalUri,_tmFileRemoteUri,_tmFileType,_tmFileSize,_tmFileHash,_tmFileName,_tmFileThumbnailUri,_tmFileState);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Emits one Integer per run of the query.
     */
    @Override
    public Flowable<Integer> observeMessagesCount() {
        // COUNT(*) without GROUP BY always yields exactly one row, holding 0 when nothing matches.
        // The count is re-emitted whenever messages2 or garvidor_prefs changes.
        final String _sql = "SELECT COUNT(*) FROM messages2 AS m WHERE EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' ))";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Watches garvidor_prefs too, so storing or changing the identifier changes the count.
        return RxRoom.createFlowable(database, false, new String[]{"messages2","garvidor_prefs"}, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final Integer _result;
                    if(_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            // Worked example with identifier "u1": a row with recipient "u1"
                            // counts, a row with sender "u10" counts through the LIKE test, and a
                            // row with recipient "u2" and sender "x" does not, so this emits 2.
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Same rows as listPagedMessagesFromChannel, delivered as one whole list after each change
     * instead of page by page.
     */
    @Override
    public Flowable<List<GarvidorDbMessage>> observeMessagesFromChannel(String channel) {
        final String _sql = "SELECT * FROM messages2 AS m WHERE m.channel = ? AND EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' )) ORDER BY serverSentTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Null binds NULL, which matches no row, so a null channel yields an empty list on every
        // emission.
        if (channel == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, channel);
        }
        return RxRoom.createFlowable(database, false, new String[]{"messages2","garvidor_prefs"}, new Callable<List<GarvidorDbMessage>>() {
            @Override
            public List<GarvidorDbMessage> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                    final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
                    final int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalMessageId");
                    final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
                    final int _cursorIndexOfReceivedAck = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAck");
                    final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                    final int _cursorIndexOfReadId = CursorUtil.getColumnIndexOrThrow(_cursor, "readId");
                    final int _cursorIndexOfReadAck = CursorUtil.getColumnIndexOrThrow(_cursor, "readAck");
                    final int _cursorIndexOfServerSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSentTime");
                    final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFileLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocalUri");
                    final int _cursorIndexOfFileRemoteUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileRemoteUri");
                    final int _cursorIndexOfFileThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileThumbnailUri");
                  final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
                  final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
                  final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "fileHash");
                  final int _cursorIndexOfFileState = CursorUtil.getColumnIndexOrThrow(_cursor, "fileState");

                  final List<GarvidorDbMessage> _result = new ArrayList<GarvidorDbMessage>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final GarvidorDbMessage _item;
                        final String _tmId = _cursor.isNull(_cursorIndexOfId)?null:_cursor.getString(_cursorIndexOfId);
                        final String _tmUuid = _cursor.isNull(_cursorIndexOfUuid)?null:_cursor.getString(_cursorIndexOfUuid);
                        final String _tmType = _cursor.isNull(_cursorIndexOfType)?null:_cursor.getString(_cursorIndexOfType);
                        final String _tmSender = _cursor.isNull(_cursorIndexOfSender)?null:_cursor.getString(_cursorIndexOfSender);
                        final String _tmChannel = _cursor.isNull(_cursorIndexOfChannel)?null:_cursor.getString(_cursorIndexOfChannel);
                        final String _tmOriginalMessageId = _cursor.isNull(_cursorIndexOfOriginalMessageId)?null:_cursor.getString(_cursorIndexOfOriginalMessageId);
                        final String _tmBody = _cursor.isNull(_cursorIndexOfBody)?null:_cursor.getString(_cursorIndexOfBody);
                        final String _tmpData;
                        _tmpData = _cursor.isNull(_cursorIndexOfData)?null:_cursor.getString(_cursorIndexOfData);
                        final Map<String, String> _tmDataData = JsonMapParser.parseMap(_tmpData);
                        final String _tmReceived = _cursor.isNull(_cursorIndexOfReceived)?null:_cursor.getString(_cursorIndexOfReceived);
                        final String _tmReceivedAck = _cursor.isNull(_cursorIndexOfReceivedAck)?null:_cursor.getString(_cursorIndexOfReceivedAck);
                        final String _tmRead = _cursor.isNull(_cursorIndexOfRead)?null:_cursor.getString(_cursorIndexOfRead);
                        final String _tmReadId = _cursor.isNull(_cursorIndexOfReadId)?null:_cursor.getString(_cursorIndexOfReadId);
                        final String _tmReadAck = _cursor.isNull(_cursorIndexOfReadAck)?null:_cursor.getString(_cursorIndexOfReadAck);
                        final String _tmServerSentTime = _cursor.isNull(_cursorIndexOfServerSentTime)?null:_cursor.getString(_cursorIndexOfServerSentTime);
                        final String _tmRecipient = _cursor.isNull(_cursorIndexOfRecipient)?null:_cursor.getString(_cursorIndexOfRecipient);
                        final String _tmState = _cursor.isNull(_cursorIndexOfState)?null:_cursor.getString(_cursorIndexOfState);
                        final String _tmSubject = _cursor.isNull(_cursorIndexOfSubject)?null:_cursor.getString(_cursorIndexOfSubject);
                        final String _tmCreated = _cursor.isNull(_cursorIndexOfCreated)?null:_cursor.getString(_cursorIndexOfCreated);
                        final String _tmPreviewText = _cursor.isNull(_cursorIndexOfPreviewText)?null:_cursor.getString(_cursorIndexOfPreviewText);
                        final String _tmFileName = _cursor.isNull(_cursorIndexOfFileName)?null:_cursor.getString(_cursorIndexOfFileName);
                        final String _tmFileLocalUri = _cursor.isNull(_cursorIndexOfFileLocalUri)?null:_cursor.getString(_cursorIndexOfFileLocalUri);
                        final String _tmFileRemoteUri = _cursor.isNull(_cursorIndexOfFileRemoteUri)?null:_cursor.getString(_cursorIndexOfFileRemoteUri);
                        final String _tmFileThumbnailUri = _cursor.isNull(_cursorIndexOfFileThumbnailUri)?null:_cursor.getString(_cursorIndexOfFileThumbnailUri);
                      final String _tmFileType = _cursor.isNull(_cursorIndexOfFileType)?null:_cursor.getString(_cursorIndexOfFileType);
                      final String _tmFileSize = _cursor.isNull(_cursorIndexOfFileSize)?null:_cursor.getString(_cursorIndexOfFileSize);
                      final String _tmFileHash = _cursor.isNull(_cursorIndexOfFileHash)?null:_cursor.getString(_cursorIndexOfFileHash);
                      final Integer _tmFileState = _cursor.isNull(_cursorIndexOfFileState)?null:_cursor.getInt(_cursorIndexOfFileState);

                        _item = GarvidorDbMessage.create(_tmId,_tmUuid,_tmType,_tmChannel,_tmOriginalMessageId,_tmSender,_tmBody,_tmDataData,_tmReceived,_tmReceivedAck,_tmRead,_tmReadId,_tmReadAck,_tmServerSentTime,_tmRecipient,_tmState,_tmSubject,_tmCreated,_tmPreviewText,_tmFileLocalUri,_tmFileRemoteUri,_tmFileType,_tmFileSize,_tmFileHash,_tmFileName,_tmFileThumbnailUri,_tmFileState);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * The whole-list counterpart of listPagedMessagesWithoutChannel, using the same NULL-or-empty
     * channel test and user filter.
     */
    @Override
    public Flowable<List<GarvidorDbMessage>> observeMessagesWithoutChannel() {
        final String _sql = "SELECT * FROM messages2 AS m WHERE (m.channel IS NULL OR m.channel = '') AND EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' )) ORDER BY serverSentTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createFlowable(database, false, new String[]{"messages2","garvidor_prefs"}, new Callable<List<GarvidorDbMessage>>() {
            @Override
            public List<GarvidorDbMessage> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
                    final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
                    final int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "originalMessageId");
                    final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "received");
                    final int _cursorIndexOfReceivedAck = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAck");
                    final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                    final int _cursorIndexOfReadId = CursorUtil.getColumnIndexOrThrow(_cursor, "readId");
                    final int _cursorIndexOfReadAck = CursorUtil.getColumnIndexOrThrow(_cursor, "readAck");
                    final int _cursorIndexOfServerSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSentTime");
                    final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
                    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                    final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
                    final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
                    final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(_cursor, "previewText");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
                    final int _cursorIndexOfFileLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocalUri");
                    final int _cursorIndexOfFileRemoteUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileRemoteUri");
                    final int _cursorIndexOfFileThumbnailUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileThumbnailUri");
                  final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
                  final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
                  final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(_cursor, "fileHash");
                  final int _cursorIndexOfFileState = CursorUtil.getColumnIndexOrThrow(_cursor, "fileState");

                  // Emitted even when empty, so a screen bound to this stream is cleared when its
                  // last channel-less message goes.
                  final List<GarvidorDbMessage> _result = new ArrayList<GarvidorDbMessage>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final GarvidorDbMessage _item;
                        final String _tmId = _cursor.isNull(_cursorIndexOfId)?null:_cursor.getString(_cursorIndexOfId);
                        final String _tmUuid = _cursor.isNull(_cursorIndexOfUuid)?null:_cursor.getString(_cursorIndexOfUuid);
                        final String _tmType = _cursor.isNull(_cursorIndexOfType)?null:_cursor.getString(_cursorIndexOfType);
                        final String _tmSender = _cursor.isNull(_cursorIndexOfSender)?null:_cursor.getString(_cursorIndexOfSender);
                        final String _tmChannel = _cursor.isNull(_cursorIndexOfChannel)?null:_cursor.getString(_cursorIndexOfChannel);
                        final String _tmOriginalMessageId = _cursor.isNull(_cursorIndexOfOriginalMessageId)?null:_cursor.getString(_cursorIndexOfOriginalMessageId);
                        final String _tmBody = _cursor.isNull(_cursorIndexOfBody)?null:_cursor.getString(_cursorIndexOfBody);
                        final String _tmpData;
                        _tmpData = _cursor.isNull(_cursorIndexOfData)?null:_cursor.getString(_cursorIndexOfData);
                        final Map<String, String> _tmDataData = JsonMapParser.parseMap(_tmpData);
                        final String _tmReceived = _cursor.isNull(_cursorIndexOfReceived)?null:_cursor.getString(_cursorIndexOfReceived);
                        final String _tmReceivedAck = _cursor.isNull(_cursorIndexOfReceivedAck)?null:_cursor.getString(_cursorIndexOfReceivedAck);
                        final String _tmRead = _cursor.isNull(_cursorIndexOfRead)?null:_cursor.getString(_cursorIndexOfRead);
                        final String _tmReadId = _cursor.isNull(_cursorIndexOfReadId)?null:_cursor.getString(_cursorIndexOfReadId);
                        final String _tmReadAck = _cursor.isNull(_cursorIndexOfReadAck)?null:_cursor.getString(_cursorIndexOfReadAck);
                        final String _tmServerSentTime = _cursor.isNull(_cursorIndexOfServerSentTime)?null:_cursor.getString(_cursorIndexOfServerSentTime);
                        final String _tmRecipient = _cursor.isNull(_cursorIndexOfRecipient)?null:_cursor.getString(_cursorIndexOfRecipient);
                        final String _tmState = _cursor.isNull(_cursorIndexOfState)?null:_cursor.getString(_cursorIndexOfState);
                        final String _tmSubject = _cursor.isNull(_cursorIndexOfSubject)?null:_cursor.getString(_cursorIndexOfSubject);
                        final String _tmCreated = _cursor.isNull(_cursorIndexOfCreated)?null:_cursor.getString(_cursorIndexOfCreated);
                        final String _tmPreviewText = _cursor.isNull(_cursorIndexOfPreviewText)?null:_cursor.getString(_cursorIndexOfPreviewText);
                        final String _tmFileName = _cursor.isNull(_cursorIndexOfFileName)?null:_cursor.getString(_cursorIndexOfFileName);
                        final String _tmFileLocalUri = _cursor.isNull(_cursorIndexOfFileLocalUri)?null:_cursor.getString(_cursorIndexOfFileLocalUri);
                        final String _tmFileRemoteUri = _cursor.isNull(_cursorIndexOfFileRemoteUri)?null:_cursor.getString(_cursorIndexOfFileRemoteUri);
                        final String _tmFileThumbnailUri = _cursor.isNull(_cursorIndexOfFileThumbnailUri)?null:_cursor.getString(_cursorIndexOfFileThumbnailUri);
                      final String _tmFileType = _cursor.isNull(_cursorIndexOfFileType)?null:_cursor.getString(_cursorIndexOfFileType);
                      final String _tmFileSize = _cursor.isNull(_cursorIndexOfFileSize)?null:_cursor.getString(_cursorIndexOfFileSize);
                      final String _tmFileHash = _cursor.isNull(_cursorIndexOfFileHash)?null:_cursor.getString(_cursorIndexOfFileHash);
                      final Integer _tmFileState = _cursor.isNull(_cursorIndexOfFileState)?null:_cursor.getInt(_cursorIndexOfFileState);

                        _item = GarvidorDbMessage.create(_tmId,_tmUuid,_tmType,_tmChannel,_tmOriginalMessageId,_tmSender,_tmBody,_tmDataData,_tmReceived,_tmReceivedAck,_tmRead,_tmReadId,_tmReadAck,_tmServerSentTime,_tmRecipient,_tmState,_tmSubject,_tmCreated,_tmPreviewText,_tmFileLocalUri,_tmFileRemoteUri,_tmFileType,_tmFileSize,_tmFileHash,_tmFileName,_tmFileThumbnailUri,_tmFileState);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Counts the user's messages whose read column is NULL. For example, three matching messages,
     * one of them marked read with "1" through markAsRead, give 2, and setting that read back to
     * null gives 3 again.
     */
    @Override
    public Flowable<Integer> observeUnreadMessagesCount() {
        // The test is read IS NULL, not a comparison with a value, so an empty string or "0" in
        // read counts as read.
        final String _sql = "SELECT COUNT(*) FROM messages2 AS m WHERE m.read IS NULL AND EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' ))";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createFlowable(database, false, new String[]{"messages2","garvidor_prefs"}, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final Integer _result;
                    if(_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * A null channel binds NULL and matches nothing, so the emitted count is 0. The ORDER BY
     * clause has no effect on the single row an aggregate returns.
     */
    @Override
    public Flowable<Integer> observeUnreadMessagesFromChannelCount(String channel) {
        final String _sql = "SELECT COUNT(*) FROM messages2 AS m WHERE m.channel = ? AND m.read IS NULL AND EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' )) ORDER BY serverSentTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (channel == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, channel);
        }
        return RxRoom.createFlowable(database, false, new String[]{"messages2","garvidor_prefs"}, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final Integer _result;
                    if(_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Here channel is written without the m. alias. It still refers to messages2, because
     * garvidor_prefs is named only inside the subquery.
     */
    @Override
    public Flowable<Integer> observeUnreadMessagesWithoutChannelCount() {
        // A message counts when its channel is NULL or '', its read is NULL and the user filter
        // holds. So this count plus the per-channel counts for each named channel of
        // observeChannels gives observeUnreadMessagesCount.
        final String _sql = "SELECT COUNT(*) FROM messages2 AS m WHERE (channel IS NULL OR channel = '') AND m.read IS NULL AND EXISTS ( SELECT * FROM garvidor_prefs AS p WHERE p.key = 'USER_IDENTIFIER' AND ( m.recipient = p.value OR m.sender LIKE '%' || p.value || '%' ))";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createFlowable(database, false, new String[]{"messages2","garvidor_prefs"}, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final Integer _result;
                    if(_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Runs the insert inside a transaction. If insertAndReturnId throws, setTransactionSuccessful
     * is skipped and endTransaction rolls the write back.
     */
    private final class InsertMessageCallable implements Callable<Long> {
        /**
         * Holds the entity given to insertMessage until the Single is subscribed, which may be
         * much later than the call.
         */
        private final GarvidorDbMessage message;

        InsertMessageCallable(GarvidorDbMessage message) {
            this.message = message;
        }

        @Override
        public Long call() throws Exception {
            database.beginTransaction();
            try {
                // insertAndReturnId acquires the adapter's compiled statement, fills it through
                // the bind method in the constructor, and returns the row id SQLite reports for
                // the new row.
                long _result = insertAdapter.insertAndReturnId(message);
                // Has to come after the insert and before endTransaction, because endTransaction
                // commits only a transaction marked successful and rolls back any other.
                database.setTransactionSuccessful();
                return _result;
            } finally {
                // In finally so that the transaction is closed on both the success and the
                // exception path, and the connection is not left inside an open transaction.
                database.endTransaction();
            }
        }
    }

    /**
     * Deletes one entity's row by id inside its own transaction and reports how many rows went.
     */
    private final class DeleteMessageCallable implements Callable<Integer> {
        private final GarvidorDbMessage message;

        DeleteMessageCallable(GarvidorDbMessage message) {
            this.message = message;
        }

        @Override
        public Integer call() throws Exception {
            database.beginTransaction();
            try {
                int _total = 0;
                // handle binds the entity's id through the delete adapter, runs the DELETE, and
                // returns the number of rows removed. That number is added to a running total that
                // starts at 0.
                _total += deleteAdapter.handle(message);
                database.setTransactionSuccessful();
                return _total;
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Sets read for every row with the given uuid. It binds before opening the transaction, runs
     * the UPDATE inside it, and releases the shared statement afterwards.
     */
    private final class MarkAsReadCallable implements Callable<Integer> {
        private final String uuid;

        private final String read;

        MarkAsReadCallable(String uuid, String read) {
            this.uuid = uuid;
            this.read = read;
        }

        @Override
        public Integer call() throws Exception {
            // acquire lends out the shared compiled statement when it is free and compiles a new
            // one when another call holds it, so concurrent callers never share bound values.
            final SupportSQLiteStatement _stmt = markReadStatement.acquire();
            // Index 1 is the SET value and index 2 the WHERE uuid, in the order of the two
            // placeholders in the SQL.
            int _argIndex = 1;
            if (read == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, read);
            }
            _argIndex = 2;
            // A null uuid binds NULL, and uuid = NULL never matches, so the update changes nothing
            // and emits 0.
            if (uuid == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, uuid);
            }
            database.beginTransaction();
            try {
                // executeUpdateDelete returns the number of rows changed, which is boxed into the
                // Integer the Single emits.
                final Integer _result = _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return _result;
            } finally {
                database.endTransaction();
                // Released after endTransaction in the same finally, so the statement is returned
                // even when the update throws. Without this, the shared statement would stay
                // marked in use and each later call would compile a new one.
                markReadStatement.release(_stmt);
            }
        }
    }

    /**
     * Same sequence as MarkAsReadCallable, writing the readId column instead.
     */
    private final class UpdateReadIdCallable implements Callable<Integer> {
        private final String uuid;

        private final String readId;

        UpdateReadIdCallable(String uuid, String readId) {
            this.uuid = uuid;
            this.readId = readId;
        }

        @Override
        public Integer call() throws Exception {
            final SupportSQLiteStatement _stmt = setReadIdStatement.acquire();
            int _argIndex = 1;
            // A null readId writes SQL NULL into the column. It does not leave the old value in
            // place.
            if (readId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, readId);
            }
            _argIndex = 2;
            if (uuid == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, uuid);
            }
            database.beginTransaction();
            try {
                final Integer _result = _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return _result;
            } finally {
                database.endTransaction();
                // Releases the statement for later updateReadId calls, including when execution
                // failed.
                setReadIdStatement.release(_stmt);
            }
        }
    }

    /**
     * Writes readAck for every row with this uuid, in its own transaction.
     */
    private final class MarkAsReadAckCallable implements Callable<Integer> {
        private final String uuid;

        private final String readAck;

        MarkAsReadAckCallable(String uuid, String readAck) {
            this.uuid = uuid;
            this.readAck = readAck;
        }

        @Override
        public Integer call() throws Exception {
            final SupportSQLiteStatement _stmt = setReadAckStatement.acquire();
            int _argIndex = 1;
            // Passing null writes NULL, which keeps an OPENED message in
            // observeOpenedUnackedMessages, as the string "0" also does.
            if (readAck == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, readAck);
            }
            _argIndex = 2;
            if (uuid == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, uuid);
            }
            database.beginTransaction();
            try {
                final Integer _result = _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return _result;
            } finally {
                database.endTransaction();
                setReadAckStatement.release(_stmt);
            }
        }
    }

    /**
     * Changes recipient by uuid. Because recipient takes part in the user filter, this write can
     * move messages into or out of every filtered stream at once.
     */
    private final class UpdateRecipientCallable implements Callable<Integer> {
        private final String uuid;

        private final String recipient;

        UpdateRecipientCallable(String uuid, String recipient) {
            this.uuid = uuid;
            this.recipient = recipient;
        }

        @Override
        public Integer call() throws Exception {
            final SupportSQLiteStatement _stmt = setRecipientStatement.acquire();
            int _argIndex = 1;
            if (recipient == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, recipient);
            }
            _argIndex = 2;
            if (uuid == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, uuid);
            }
            database.beginTransaction();
            try {
                // The emitted count says how many rows took the new recipient, not whether they
                // remain visible under the user filter.
                final Integer _result = _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return _result;
            } finally {
                database.endTransaction();
                setRecipientStatement.release(_stmt);
            }
        }
    }

    /**
     * Writes receivedAck by uuid, in the same bind, transaction and release order as the other
     * single-column updates.
     */
    private final class MarkAsReceivedAckCallable implements Callable<Integer> {
        private final String uuid;

        private final String receivedAck;

        MarkAsReceivedAckCallable(String uuid, String receivedAck) {
            this.uuid = uuid;
            this.receivedAck = receivedAck;
        }

        @Override
        public Integer call() throws Exception {
            final SupportSQLiteStatement _stmt = setReceivedAckStatement.acquire();
            int _argIndex = 1;
            if (receivedAck == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, receivedAck);
            }
            _argIndex = 2;
            if (uuid == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, uuid);
            }
            // The transaction covers only the execution, since binding has already happened on the
            // lent statement.
            database.beginTransaction();
            try {
                final Integer _result = _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return _result;
            } finally {
                database.endTransaction();
                setReceivedAckStatement.release(_stmt);
            }
        }
    }

    /**
     * Writes state by uuid. Both observeMessagesByState and observeOpenedUnackedMessages re-query
     * after it, since they watch messages2.
     */
    private final class UpdateStateCallable implements Callable<Integer> {
        private final String uuid;

        private final String state;

        UpdateStateCallable(String uuid, String state) {
            this.uuid = uuid;
            this.state = state;
        }

        @Override
        public Integer call() throws Exception {
            final SupportSQLiteStatement _stmt = setStateStatement.acquire();
            int _argIndex = 1;
            // A null state writes SQL NULL, after which observeMessagesByState cannot return the
            // row, because its state = ? test never matches NULL.
            if (state == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, state);
            }
            _argIndex = 2;
            if (uuid == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, uuid);
            }
            database.beginTransaction();
            try {
                final Integer _result = _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return _result;
            } finally {
                database.endTransaction();
                setStateStatement.release(_stmt);
            }
        }
    }

    /**
     * Replaces body by uuid and leaves previewText and every other column untouched.
     */
    private final class UpdateBodyCallable implements Callable<Integer> {
        private final String uuid;

        private final String body;

        UpdateBodyCallable(String uuid, String body) {
            this.uuid = uuid;
            this.body = body;
        }

        @Override
        public Integer call() throws Exception {
            final SupportSQLiteStatement _stmt = setBodyStatement.acquire();
            int _argIndex = 1;
            // A null body stores SQL NULL and is read back as a null body by every read path.
            if (body == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, body);
            }
            _argIndex = 2;
            if (uuid == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, uuid);
            }
            database.beginTransaction();
            try {
                final Integer _result = _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return _result;
            } finally {
                database.endTransaction();
                setBodyStatement.release(_stmt);
            }
        }
    }

    /**
     * Empties messages2 inside a transaction. It serves deleteAllMessages, whose Completable
     * carries no row count.
     */
    private final class DeleteAllCallable implements Callable<Void> {
        DeleteAllCallable() {
        }

        @Override
        public Void call() throws Exception {
            // The DELETE takes no arguments, so the acquired statement is executed without any
            // binding.
            final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
            database.beginTransaction();
            try {
                // The count of removed rows is discarded, since the Completable only signals
                // completion or error.
                _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                // Completable.fromCallable ignores this value. Void allows no other return than
                // null.
                return null;
            } finally {
                database.endTransaction();
                // Given back after endTransaction, so a later deleteAllMessages call reuses the
                // compiled DELETE rather than compiling another.
                deleteAllStatement.release(_stmt);
            }
        }
    }
}
