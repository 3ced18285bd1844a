/*
 * Does no work, but gives Room a registered step from version 18 to 19.
 */
package app.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * <pre>
 *   No schema changes
 * </pre>
 */
class Migration18To19 : Migration(18, 19) {

    override fun migrate(database: SupportSQLiteDatabase) {
    }

}
