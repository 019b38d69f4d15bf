package dao

import app.translation.TranslationEntry
import kotlinx.coroutines.flow.Flow

interface TranslationDao {
    /**
     * Replaces entries with the same id.
     */
    fun insertAll(translations: List<TranslationEntry>)

    /**
     * The value stored for [id], null while there is none; emits again on every change.
     */
    fun valueFlow(id: String): Flow<String?>
}
