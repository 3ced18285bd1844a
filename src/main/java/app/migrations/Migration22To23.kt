/*
 * Creates garvidor_usm, which pairs each stanzaId, its required and unique primary key, with a
 * required messageUUID.
 */
package app.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * <pre>
 *   Add table 'garvidor_usm'
 * </pre>
 */
class Migration22To23 : Migration(22, 23) {

    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE garvidor_usm " +
                    "(stanzaId TEXT NOT NULL PRIMARY KEY, " +
                    "messageUUID TEXT NOT NULL);"
        );
    }
}
