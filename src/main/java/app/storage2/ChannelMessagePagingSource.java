/*
 * Turns each page of a message query into GarvidorDbMessage objects for a paged list. The
 * LimitOffsetDataSource base runs the query with a limit and offset for each page and passes the
 * resulting cursor to convertRows. convertRows looks up all 27 column positions once, then reads
 * every row column by column, keeping SQL NULL as Java null. It decodes the data column from JSON
 * through JsonMapParser and hands the values to GarvidorDbMessage.create. Because parseMap uses
 * JsonMapParser's Gson, the Garvidor component has to be available before any page with rows is
 * converted.
 */
package app.storage2;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;

import app.json.JsonMapParser;

import com.garvidor.library.storage.models.GarvidorDbMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Same row mapping as MessagePagingSource; a column added or renamed in the schema has to be
 * changed in both classes. The rows come from whatever query is passed in.
 */
public class ChannelMessagePagingSource extends LimitOffsetDataSource<GarvidorDbMessage> {

    public ChannelMessagePagingSource(
            DataSource.Factory<Integer, GarvidorDbMessage> sourceFactory,
            RoomDatabase db,
            RoomSQLiteQuery query,
            boolean inTransaction,
            boolean showCount,
            String... tables
    ) {
        // query drives every page load; tables lists the tables whose writes invalidate the loaded
        // pages.
        super(db, query, inTransaction, showCount, tables);
    }

    /**
     * Called by the base class once per loaded page with a cursor over just that page's rows. The
     * returned list keeps the cursor's row order, so ordering comes entirely from the query's
     * ORDER BY, if it has one.
     */
    @Override
    public List<GarvidorDbMessage> convertRows(Cursor cursor) {
        // Column positions are resolved by name before the loop so each row reads by index.
        // getColumnIndexOrThrow throws IllegalArgumentException when a name is absent, so a query
        // that leaves out any of these 27 columns fails on its first page rather than producing
        // messages with missing fields.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(cursor, "uuid");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
        final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(cursor, "sender");
        final int _cursorIndexOfChannel = CursorUtil.getColumnIndexOrThrow(cursor, "channel");
        final int _cursorIndexOfOriginalMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "originalMessageId");
        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(cursor, "body");
        final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(cursor, "data");
        final int _cursorIndexOfReceived = CursorUtil.getColumnIndexOrThrow(cursor, "received");
        final int _cursorIndexOfReceivedAck = CursorUtil.getColumnIndexOrThrow(cursor, "receivedAck");
        final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(cursor, "read");
        final int _cursorIndexOfReadId = CursorUtil.getColumnIndexOrThrow(cursor, "readId");
        final int _cursorIndexOfReadAck = CursorUtil.getColumnIndexOrThrow(cursor, "readAck");
        final int _cursorIndexOfServerSentTime = CursorUtil.getColumnIndexOrThrow(cursor, "serverSentTime");
        final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(cursor, "recipient");
        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
        final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(cursor, "subject");
        final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(cursor, "created");
        final int _cursorIndexOfPreviewText = CursorUtil.getColumnIndexOrThrow(cursor, "previewText");
        final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(cursor, "fileName");
        final int _cursorIndexOfFileLocalUri = CursorUtil.getColumnIndexOrThrow(cursor, "fileLocalUri");
        final int _cursorIndexOfFileRemoteUri = CursorUtil.getColumnIndexOrThrow(cursor, "fileRemoteUri");
        final int _cursorIndexOfFileThumbnailUri = CursorUtil.getColumnIndexOrThrow(cursor, "fileThumbnailUri");
        final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(cursor, "fileType");
        final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(cursor, "fileSize");
        final int _cursorIndexOfFileHash = CursorUtil.getColumnIndexOrThrow(cursor, "fileHash");
        final int _cursorIndexOfFileState = CursorUtil.getColumnIndexOrThrow(cursor, "fileState");
        // Sized from the row count so the list never grows while filling: a 20-row page allocates
        // room for exactly 20 messages, and an empty page yields an empty list rather than null.
        final List<GarvidorDbMessage> _result = new ArrayList<GarvidorDbMessage>(cursor.getCount());
        // Starting from a cursor positioned before its first row, moveToNext visits every row of
        // the page once, in cursor order.
        while (cursor.moveToNext()) {
            final String _tmpId;
            // Every String column follows this shape: an SQL NULL becomes Java null and anything
            // else is read as text, so an absent sender or body reaches the model as null rather
            // than an empty string.
            if (cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null;
            } else {
                _tmpId = cursor.getString(_cursorIndexOfId);
            }
            final String _tmpUuid;
            if (cursor.isNull(_cursorIndexOfUuid)) {
                _tmpUuid = null;
            } else {
                _tmpUuid = cursor.getString(_cursorIndexOfUuid);
            }
            final String _tmpType;
            if (cursor.isNull(_cursorIndexOfType)) {
                _tmpType = null;
            } else {
                _tmpType = cursor.getString(_cursorIndexOfType);
            }
            final String _tmpSender;
            if (cursor.isNull(_cursorIndexOfSender)) {
                _tmpSender = null;
            } else {
                _tmpSender = cursor.getString(_cursorIndexOfSender);
            }
            final String _tmpChannel;
            if (cursor.isNull(_cursorIndexOfChannel)) {
                _tmpChannel = null;
            } else {
                _tmpChannel = cursor.getString(_cursorIndexOfChannel);
            }
            final String _tmpOriginalMessageId;
            if (cursor.isNull(_cursorIndexOfOriginalMessageId)) {
                _tmpOriginalMessageId = null;
            } else {
                _tmpOriginalMessageId = cursor.getString(_cursorIndexOfOriginalMessageId);
            }
            final String _tmpBody;
            if (cursor.isNull(_cursorIndexOfBody)) {
                _tmpBody = null;
            } else {
                _tmpBody = cursor.getString(_cursorIndexOfBody);
            }
            // data holds a JSON object of string pairs. A stored value such as {"k":"v"} becomes a
            // one-entry map, while a NULL column gives null text, which Gson turns into a null map
            // instead of an empty one.
            final Map<String, String> _tmpData;
            final String _tmp;
            if (cursor.isNull(_cursorIndexOfData)) {
                _tmp = null;
            } else {
                _tmp = cursor.getString(_cursorIndexOfData);
            }
            // Parsing happens per row inside the loop, so text that is not valid JSON for a string
            // map makes Gson throw and the whole page fails to load, not just this message.
            _tmpData = JsonMapParser.parseMap(_tmp);
            final String _tmpReceived;
            if (cursor.isNull(_cursorIndexOfReceived)) {
                _tmpReceived = null;
            } else {
                _tmpReceived = cursor.getString(_cursorIndexOfReceived);
            }
            final String _tmpReceivedAck;
            if (cursor.isNull(_cursorIndexOfReceivedAck)) {
                _tmpReceivedAck = null;
            } else {
                _tmpReceivedAck = cursor.getString(_cursorIndexOfReceivedAck);
            }
            final String _tmpRead;
            if (cursor.isNull(_cursorIndexOfRead)) {
                _tmpRead = null;
            } else {
                _tmpRead = cursor.getString(_cursorIndexOfRead);
            }
            final String _tmpReadId;
            if (cursor.isNull(_cursorIndexOfReadId)) {
                _tmpReadId = null;
            } else {
                _tmpReadId = cursor.getString(_cursorIndexOfReadId);
            }
            final String _tmpReadAck;
            if (cursor.isNull(_cursorIndexOfReadAck)) {
                _tmpReadAck = null;
            } else {
                _tmpReadAck = cursor.getString(_cursorIndexOfReadAck);
            }

            // Timestamps such as serverSentTime, created, received and read stay as raw text; no
            // date parsing happens here, so their format is whatever was written to the table.
            final String _tmpServerSentTime;
            if (cursor.isNull(_cursorIndexOfServerSentTime)) {
                _tmpServerSentTime = null;
            } else {
                _tmpServerSentTime = cursor.getString(_cursorIndexOfServerSentTime);
            }
            final String _tmpRecipient;
            if (cursor.isNull(_cursorIndexOfRecipient)) {
                _tmpRecipient = null;
            } else {
                _tmpRecipient = cursor.getString(_cursorIndexOfRecipient);
            }
            final String _tmpState;
            if (cursor.isNull(_cursorIndexOfState)) {
                _tmpState = null;
            } else {
                _tmpState = cursor.getString(_cursorIndexOfState);
            }
            final String _tmpSubject;
            if (cursor.isNull(_cursorIndexOfSubject)) {
                _tmpSubject = null;
            } else {
                _tmpSubject = cursor.getString(_cursorIndexOfSubject);
            }
            final String _tmpCreated;
            if (cursor.isNull(_cursorIndexOfCreated)) {
                _tmpCreated = null;
            } else {
                _tmpCreated = cursor.getString(_cursorIndexOfCreated);
            }
            final String _tmpPreviewText;
            if (cursor.isNull(_cursorIndexOfPreviewText)) {
                _tmpPreviewText = null;
            } else {
                _tmpPreviewText = cursor.getString(_cursorIndexOfPreviewText);
            }
            final String _tmpFileName;
            if (cursor.isNull(_cursorIndexOfFileName)) {
                _tmpFileName = null;
            } else {
                _tmpFileName = cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpFileLocalUri;
            if (cursor.isNull(_cursorIndexOfFileLocalUri)) {
                _tmpFileLocalUri = null;
            } else {
                _tmpFileLocalUri = cursor.getString(_cursorIndexOfFileLocalUri);
            }
            final String _tmpFileRemoteUri;
            if (cursor.isNull(_cursorIndexOfFileRemoteUri)) {
                _tmpFileRemoteUri = null;
            } else {
                _tmpFileRemoteUri = cursor.getString(_cursorIndexOfFileRemoteUri);
            }
            final String _tmpFileThumbnailUri;
            if (cursor.isNull(_cursorIndexOfFileThumbnailUri)) {
                _tmpFileThumbnailUri = null;
            } else {
                _tmpFileThumbnailUri = cursor.getString(_cursorIndexOfFileThumbnailUri);
            }
            final String _tmpFileType;
            if (cursor.isNull(_cursorIndexOfFileType)) {
                _tmpFileType = null;
            } else {
                _tmpFileType = cursor.getString(_cursorIndexOfFileType);
            }
            // fileSize is read with getString, so a stored integer such as 2048 arrives as the
            // text "2048".
            final String _tmpFileSize;
            if (cursor.isNull(_cursorIndexOfFileSize)) {
                _tmpFileSize = null;
            } else {
                _tmpFileSize = cursor.getString(_cursorIndexOfFileSize);
            }
            final String _tmpFileHash;
            if (cursor.isNull(_cursorIndexOfFileHash)) {
                _tmpFileHash = null;
            } else {
                _tmpFileHash = cursor.getString(_cursorIndexOfFileHash);
            }
            // fileState is the one numeric field, and the isNull check matters here: getInt on a
            // NULL column returns 0, so without it a missing state could not be told apart from a
            // stored 0.
            final Integer _tmpFileState;
            if (cursor.isNull(_cursorIndexOfFileState)) {
                _tmpFileState = null;
            } else {
                _tmpFileState = cursor.getInt(_cursorIndexOfFileState);
            }
            // create takes its 27 arguments by position, in an order that differs from the reads
            // above. channel comes before sender, and fileLocalUri through fileHash come before
            // fileName and fileThumbnailUri. Since most arguments are Strings, a swapped pair
            // still compiles, so check positions when adding a column.
            final GarvidorDbMessage _item = GarvidorDbMessage.create(_tmpId,_tmpUuid,_tmpType,_tmpChannel,_tmpOriginalMessageId,_tmpSender,_tmpBody,_tmpData,_tmpReceived,_tmpReceivedAck,_tmpRead,_tmpReadId,_tmpReadAck,_tmpServerSentTime,_tmpRecipient,_tmpState,_tmpSubject,_tmpCreated,_tmpPreviewText,_tmpFileLocalUri,_tmpFileRemoteUri,_tmpFileType,_tmpFileSize,_tmpFileHash,_tmpFileName,_tmpFileThumbnailUri,_tmpFileState);
            _result.add(_item);
        }
        // The list is handed back to the base class as the page contents; the cursor is not closed
        // here.
        return _result;
    }
}
