/*
 * Shared types of the metadata scan: its outcome, the MediaStore columns it queries, a running
 * flag kept in preferences, and the notification texts.
 */
package scan

import android.content.Context
import android.os.Build
import android.provider.MediaStore.Images.Media
import album.getMediaInfoPreferences
import vicinity.TranslationStrings

enum class ScanResult { Done, Cancelled }

object MediaProjection {
    /**
     * The columns ImageMetadataScanner reads; IS_FAVORITE exists only from API 30.
     */
    fun columns(): Array<String> {
        val columns = arrayOf(
            Media._ID, Media.DATA, Media.DATE_ADDED, Media.HEIGHT, Media.WIDTH,
            Media.MIME_TYPE, Media.SIZE, Media.TITLE,
        )
        // Up to API 29 the projection has eight columns, and from API 30 IS_FAVORITE is added as a
        // ninth.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) columns + Media.IS_FAVORITE else columns
    }
}

/**
 * Whether a metadata scan is running, kept in the media-info preferences.
 */
class ScanStateFlag(context: Context) {
    private val preferences = getMediaInfoPreferences(context)

    /**
     * Reads false until something sets it; the setter uses apply, so later reads see the new value
     * at once while the disk write finishes in the background.
     */
    var running: Boolean
        get() = preferences.getBoolean(KEY, false)
        set(value) = preferences.edit().putBoolean(KEY, value).apply()

    private companion object {
        const val KEY = "scan-running"
    }
}

data class NotificationState(
    val title: String,
    val subtitle: String,
    val text: String,
) : TranslationStrings {
    /**
     * The subtitle text also serves as the notification channel name.
     */
    override fun channelName() = subtitle

    override fun title() = title

    override fun message() = text
}
