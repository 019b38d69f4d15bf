/*
 * Builds a single Room database per process on first use and hands the same instance back on every
 * later call. The database exposes mediaDao and infoDao accessors and registers
 * DatabaseMigrations.migration with the builder.
 */
package at.zenbetec.designer.plugin.galleryapi.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.media.BatchProcessor
import app.media.DatabaseMigrations
import dao.MediaDao

abstract class MediaInfoDatabase : RoomDatabase() {
    abstract val mediaDao: MediaDao
    abstract val infoDao: BatchProcessor

    companion object {
        private fun buildDatabase(context: Context): MediaInfoDatabase {
            return Room
                .databaseBuilder(
                    context,
                    MediaInfoDatabase::class.java,
                    "at.zenbetec.designer.media-info"
                )
                .addMigrations(DatabaseMigrations.migration)
                .build()
        }

        @Volatile
        private var INSTANCE: MediaInfoDatabase? = null

        fun getDatabase(context: Context): MediaInfoDatabase {
            // Double-checked locking lets reads skip the lock once the database is built. The
            // second check inside the lock stops two threads that both saw null from building two
            // databases, and @Volatile makes the assignment visible to other threads.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }
    }
}
