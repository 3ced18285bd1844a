/*
 * Creates the garvidor_files table, keyed by a required text id, where each row ties a file's
 * name, URIs, type, size and hash to a message through message_id.
 */
package app.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * <pre>
 *   Add table 'garvidor_files'
 * </pre>
 */
class Migration14To16 : Migration(14, 16) {

    override fun migrate(database: SupportSQLiteDatabase) {
        // The state column is added later, by the 16-to-17 migration.
        database.execSQL(
            "CREATE TABLE garvidor_files " +
                    "(id TEXT NOT NULL PRIMARY KEY, " +
                    "message_id TEXT," +
                    "filename TEXT," +
                    "local_uri TEXT," +
                    "remote_uri TEXT," +
                    "thumbnail_uri TEXT," +
                    "type TEXT," +
                    "size TEXT," +
                    "hash TEXT" +
                    ");"
        );
    }
}
