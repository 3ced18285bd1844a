package app.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * <pre>
 *   Changes:
 *   - add original_msg_id column
 *   - add channel column
 * </pre>
 */
class Migration20To21 : Migration(20, 21) {

    override fun migrate(database: SupportSQLiteDatabase) {
        // Both columns are appended at the end, and existing messages get NULL in them.
        database.execSQL("ALTER TABLE catamessages ADD COLUMN original_msg_id TEXT;")
        database.execSQL("ALTER TABLE catamessages ADD COLUMN channel TEXT;")
    }

}
