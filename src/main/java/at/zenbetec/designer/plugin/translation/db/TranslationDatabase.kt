/*
 * Provides one shared Room database for translations; callers get it through getDatabase, which
 * builds it once and reuses it, and they reach data through translationDao.
 */
package at.zenbetec.designer.plugin.translation.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.TranslationDao

abstract class TranslationDatabase : RoomDatabase() {
    abstract val translationDao: TranslationDao

    companion object {
        @Volatile
        private var INSTANCE: TranslationDatabase? = null

        private fun buildDatabase(context: Context): TranslationDatabase {
            return Room.databaseBuilder(
                context, TranslationDatabase::class.java, "at.zenbetec.designer.translation"
            ).build()
        }

        /**
         * The second null check inside the lock keeps two threads that both missed the first check
         * from building two databases.
         */
        fun getDatabase(context: Context): TranslationDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
        }
    }
}
