package app.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * <pre>
 *   Add column 'state' INTEGER to 'garvidor_files'
 * </pre>
 */
class Migration16To17 : Migration(16, 17) {

    override fun migrate(database: SupportSQLiteDatabase) {
        // Existing file rows get NULL for the new column.
        database.execSQL("ALTER TABLE garvidor_files ADD COLUMN state INTEGER;")
    }

}
