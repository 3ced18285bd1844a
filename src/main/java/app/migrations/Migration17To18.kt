package app.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * <pre>
 *   Add column 'data' to 'catamessages'
 * </pre>
 */
class Migration17To18 : Migration(17, 18) {

    override fun migrate(database: SupportSQLiteDatabase) {
        // Existing messages get NULL data, and the column is added at the end.
        database.execSQL("ALTER TABLE catamessages ADD COLUMN data TEXT;")
    }

}
