/*
 * Moves every entry of the GARVIDOR shared preferences into a new garvidor_prefs key/value table
 * during the 21-to-22 step, then removes the preferences. String values are stored as they are and
 * every other value as Gson JSON, so a Boolean true becomes "true". The preferences are removed
 * only after all rows have been inserted.
 */
package app.migrations

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.net.UploadResponseTypeAdapterFactory
import app.net.UriJsonAdapter
import com.google.gson.GsonBuilder

/**
 * Moves every shared preference entry into the 'garvidor_prefs' table, then removes the shared preferences.
 */
class PrefsToTableMigration(val context: Context) : Migration(21, 22) {

    override fun migrate(database: SupportSQLiteDatabase) {
        val gson = GsonBuilder()
            .registerTypeAdapter(Uri::class.java, UriJsonAdapter())
            .registerTypeAdapterFactory(UploadResponseTypeAdapterFactory())
            .create();

        database.execSQL("CREATE TABLE garvidor_prefs (key TEXT NOT NULL PRIMARY KEY, value TEXT);")

        val sharedPreferences: SharedPreferences = context.getSharedPreferences(
            "GARVIDOR",
            Context.MODE_PRIVATE
        )

        for (preference in sharedPreferences.all) {
            val key = preference.key
            val value = preference.value
            val json = if (value is String) value else gson.toJson(value)

            val data = ContentValues()
            data.put("key", key)
            data.put("value", json)
            // CONFLICT_REPLACE lets a repeated key overwrite the earlier row instead of failing.
            database.insert(
                "garvidor_prefs",
                SQLiteDatabase.CONFLICT_REPLACE,
                data
            )
        }

        // deleteSharedPreferences exists only from API 24 and removes the file; older versions can
        // only empty it, and apply writes asynchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences("GARVIDOR")
        } else {
            sharedPreferences.edit()
                .clear()
                .apply()
        }
    }

}
