/*
 * Supplies the scan notification's title, subtitle and text as flows of the translations stored
 * under three fixed ids, each emitting again when the translation table changes.
 */
package scan

import android.content.Context
import at.zenbetec.designer.plugin.translation.db.TranslationDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The scan notification's texts from the synced translations; a missing one reads as "".
 */
class NotificationFlows(context: Context) {
    private val translationDao = TranslationDatabase.getDatabase(context).translationDao

    /**
     * The DAO's null becomes "", so none of these flows emits null.
     */
    private fun valueFlow(id: String): Flow<String> = translationDao.valueFlow(id).map { it ?: "" }

    fun titleFlow() = valueFlow(TITLE)

    fun subtitleFlow() = valueFlow(SUBTITLE)

    fun textFlow() = valueFlow(TEXT)

    companion object {
        const val TITLE = "METADATA_SCAN_NOTIFICATION_TITLE"
        const val SUBTITLE = "METADATA_SCAN_NOTIFICATION_CHANNEL"
        const val TEXT = "METADATA_SCAN_NOTIFICATION_TEXT"
    }
}
