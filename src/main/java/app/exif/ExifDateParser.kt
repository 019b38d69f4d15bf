/*
 * Parses an EXIF date string by trying each pattern in turn and returning the first Date that
 * parses, or null if none do. Each thread keeps its own list of SimpleDateFormat, which is not
 * thread-safe, and rebuilds it only when the locale differs from its last call.
 */
package app.exif

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ExifDateParser {
    private val formats = listOf(
        "yyyy:MM:dd HH:mm:ss",
        "yyyy:MM:dd:HH:mm:ss", // colon-separated variant
    )

    private val currentLocale: ThreadLocal<Locale?> = ThreadLocal()
    private val currentFormats: ThreadLocal<List<DateFormat>> = ThreadLocal()

    private fun getFormats(locale: Locale): List<DateFormat> {
        if (this.currentLocale.get() == locale) {
            // cached formats
            return this.currentFormats.get()
        }

        val dateFormats = this.formats.map { SimpleDateFormat(it, locale) }

        this.currentLocale.set(locale)
        this.currentFormats.set(dateFormats)

        return dateFormats
    }

    fun parse(exifDate: String, locale: Locale): Date? {
        for (format in this.getFormats(locale)) {
            try {
                // DateFormat.parse may stop before the end of the string, so any text after a
                // matching prefix is ignored.
                return format.parse(exifDate)
            } catch (_: ParseException) {
            }
        }

        return null
    }
}
