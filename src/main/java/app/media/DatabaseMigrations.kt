/*
 * Provides a Room migration from version 1 to 2. It changes no schema and only deletes
 * image_metadata rows whose date_taken is 0, then empties volume_version.
 */
package app.media

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

abstract class DatabaseMigrations {
    companion object {
        @JvmStatic
        val migration: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("DELETE FROM image_metadata WHERE date_taken=0")
                database.execSQL("DELETE FROM volume_version")
            }
        }
    }
}
