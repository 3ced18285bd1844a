/*
 * Rebuilds catamessages with _id as TEXT NOT NULL PRIMARY KEY: a new table is created, the rows
 * are copied into it, the old table is dropped and the copy is renamed into its place.
 */
package app.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * <pre>
 *   Change pk from TEXT to TEXT NOT NULL PRIMARY KEY
 * </pre>
 */
class Migration0To14 : Migration(0, 14) {

    override fun migrate(database: SupportSQLiteDatabase) {

        database.execSQL(
            "CREATE TABLE TEMP_TABLE (_id TEXT NOT NULL PRIMARY KEY, uuid TEXT, " +
                    "type TEXT, sender TEXT, body TEXT, received TEXT, received_ack TEXT, " +
                    "read TEXT, read_id TEXT, read_ack TEXT, server_sent_time TEXT, " +
                    "recipient TEXT, state TEXT, subject TEXT, created TEXT, " +
                    "preview_text TEXT);"
        )

        // SELECT * copies by position, so this relies on the existing table having these sixteen
        // columns in the same order.
        database.execSQL("INSERT INTO TEMP_TABLE SELECT * FROM catamessages")
        database.execSQL("DROP TABLE catamessages")
        database.execSQL("ALTER TABLE TEMP_TABLE RENAME TO catamessages")
    }

}
