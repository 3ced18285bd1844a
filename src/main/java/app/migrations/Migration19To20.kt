/*
 * Makes server_sent_time in catamessages NOT NULL by deleting rows that lack it and rebuilding the
 * table through a temporary copy, since SQLite cannot change a column's constraint in place.
 */
package app.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * <pre>
 *   Changes:
 *   - server_sent_time: changed to TEXT NOT NULL
 * </pre>
 */
class Migration19To20 : Migration(19, 20) {

    override fun migrate(database: SupportSQLiteDatabase) {

        // Must run before the copy: any row with a NULL server_sent_time would break the new NOT
        // NULL column and abort the insert.
        database.execSQL("DELETE FROM catamessages WHERE server_sent_time IS NULL")

        database.execSQL(
            "CREATE TABLE TEMP_TABLE (_id TEXT NOT NULL PRIMARY KEY, uuid TEXT, " +
                    "type TEXT, sender TEXT, body TEXT, data TEXT, received TEXT, received_ack TEXT, " +
                    "read TEXT, read_id TEXT, read_ack TEXT, server_sent_time TEXT NOT NULL, " +
                    "recipient TEXT, state TEXT, subject TEXT, created TEXT, " +
                    "preview_text TEXT);"
        )

        // Columns are named explicitly because the 17-to-18 migration appended data as the last
        // column, while the new table places it after body.
        database.execSQL(
            "INSERT INTO TEMP_TABLE (_id, uuid, type, sender, body, data, received, received_ack, " +
                    "read, read_id, read_ack, server_sent_time, recipient, state, subject, created, preview_text) " +
                    "SELECT _id, uuid, type, sender, body, data, received, received_ack, " +
                    "read, read_id, read_ack, server_sent_time, recipient, state, subject, created, preview_text " +
                    "FROM catamessages"
        )
        database.execSQL("DROP TABLE catamessages")
        database.execSQL("ALTER TABLE TEMP_TABLE RENAME TO catamessages")
    }

}
