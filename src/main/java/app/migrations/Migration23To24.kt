/*
 * Merges catamessages and garvidor_files into one messages2 table, in which each message row
 * carries its file's fields and the snake_case column names become camelCase. The data moves in a
 * single INSERT ... SELECT that joins the two old tables, and both old tables are dropped only
 * after that statement has run.
 */
package app.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * <pre>
 *   Merge 'catamessages' and 'garvidor_files' into the new table 'messages2'
 * </pre>
 */
class Migration23To24 : Migration(23, 24) {

    override fun migrate(database: SupportSQLiteDatabase) {
        // serverSentTime keeps the NOT NULL rule from the 19-to-20 migration, and fileState takes
        // the INTEGER state column added by the 16-to-17 migration.
        database.execSQL(
            "CREATE TABLE messages2 " +
                    "(id TEXT NOT NULL PRIMARY KEY, " +
                    "uuid TEXT, " +
                    "type TEXT, " +
                    "sender TEXT, " +
                    "channel TEXT, " +
                    "originalMessageId TEXT, " +
                    "body TEXT, " +
                    "data TEXT, " +
                    "received TEXT, " +
                    "receivedAck TEXT, " +
                    "read TEXT, " +
                    "readId TEXT, " +
                    "readAck TEXT, " +
                    "serverSentTime TEXT NOT NULL, " +
                    "recipient TEXT, " +
                    "state TEXT, " +
                    "subject TEXT, " +
                    "created TEXT, " +
                    "previewText TEXT, " +
                    "fileName TEXT, " +
                    "fileLocalUri TEXT," +
                    "fileRemoteUri TEXT," +
                    "fileThumbnailUri TEXT," +
                    "fileType TEXT," +
                    "fileSize TEXT," +
                    "fileHash TEXT," +
                    "fileState INTEGER" +
                    ");"
        )


        // With no column list, the INSERT fills messages2 by position, so the select order must
        // match the CREATE above; the AS aliases only document the mapping. The LEFT JOIN keeps
        // messages that have no file and leaves their file columns NULL. The unqualified uuid
        // resolves to catamessages and message_id to garvidor_files, because each name exists in
        // only one of the two tables. Each message must match at most one file row, or its id
        // would appear twice and the primary key would reject the insert.
        database.execSQL(
            "INSERT INTO messages2 " +
                    "SELECT " +
                    "catamessages._id AS id, " +
                    "catamessages.uuid AS uuid, " +
                    "catamessages.type AS type, " +
                    "catamessages.sender AS sender, " +
                    "catamessages.channel AS channel, " +
                    "catamessages.original_msg_id AS originalMessageId, " +
                    "catamessages.body AS body, " +
                    "catamessages.data AS data, " +
                    "catamessages.received AS received, " +
                    "catamessages.received_ack AS receivedAck, " +
                    "catamessages.read AS read, " +
                    "catamessages.read_id AS readId, " +
                    "catamessages.read_ack AS readAck, " +
                    "catamessages.server_sent_time AS serverSentTime, " +
                    "catamessages.recipient AS recipient, " +
                    "catamessages.state AS state, " +
                    "catamessages.subject AS subject, " +
                    "catamessages.created AS created, " +
                    "catamessages.preview_text AS previewText, " +
                    "garvidor_files.filename AS fileName, " +
                    "garvidor_files.local_uri AS fileLocalUri, " +
                    "garvidor_files.remote_uri AS fileRemoteUri, " +
                    "garvidor_files.thumbnail_uri AS fileThumbnailUri, " +
                    "garvidor_files.type AS fileType, " +
                    "garvidor_files.size AS fileSize, " +
                    "garvidor_files.hash AS fileHash, " +
                    "garvidor_files.state AS fileState " +
                    "FROM catamessages " +
                    "LEFT JOIN garvidor_files ON uuid = message_id"
        );

        // The drops come after the copy so the data is read before the tables go; garvidor_usm is
        // left untouched.
        database.execSQL("DROP TABLE catamessages");
        database.execSQL("DROP TABLE garvidor_files");
    }

}
