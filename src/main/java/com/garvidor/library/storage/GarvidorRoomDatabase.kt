package com.garvidor.library.storage

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.migrations.Migration0To14
import app.migrations.Migration14To16
import app.migrations.Migration16To17
import app.migrations.Migration17To18
import app.migrations.Migration18To19
import app.migrations.Migration19To20
import app.migrations.Migration20To21
import app.migrations.Migration22To23
import app.migrations.Migration23To24
import app.migrations.PrefsToTableMigration
import app.storage2.MessageDao
import app.storage2.PreferenceDao
import app.storage2.UnconfirmedSentMessageDao

abstract class GarvidorRoomDatabase : RoomDatabase() {
    abstract fun unconfirmedSentMessageDao(): UnconfirmedSentMessageDao
    abstract fun messageDao(): MessageDao
    abstract fun preferenceDao(): PreferenceDao

    companion object {
        @JvmStatic
        fun buildDatabase(context: Context): GarvidorRoomDatabase {
            // Room chains the registered migrations by their start and end versions. If no path
            // reaches the current schema from an installed version, the database throws when
            // opened, because no destructive fallback is set. Renaming "garvidor" leaves existing
            // data behind in the old file.
            return Room.databaseBuilder(context, GarvidorRoomDatabase::class.java, "garvidor")
                .addMigrations(
                    Migration0To14(),
                    Migration14To16(),
                    Migration16To17(),
                    Migration17To18(),
                    Migration18To19(),
                    Migration19To20(),
                    Migration20To21(),
                    PrefsToTableMigration(context),
                    Migration22To23(),
                    Migration23To24()
                )
                .build()
        }
    }
}
