/*
 * Converts an EXIF date string to Unix seconds, giving 0 for null, empty or unparsable input.
 */
package app.exif

import java.util.Locale

object ExifTimestamps {
    fun toEpochSeconds(exifDate: String?, locale: Locale): Long {
        if (exifDate.isNullOrEmpty()) {
            return 0
        }

        return ExifDateParser.parse(exifDate, locale)?.time?.div(1000) ?: 0
    }
}
