/*
 * Builds an ImageMetadata from the current row of a MediaStore images cursor together with the
 * same image's EXIF attributes. For the timestamp it tries the original-capture EXIF date first,
 * then the general EXIF date, then the row's date added. Any exception is logged and turned into a
 * null result.
 */
package app.exif

import android.database.Cursor
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import app.media.ImageMetadata
import java.util.Locale

object ImageMetadataScanner {
    /**
     * A result of 0 from toEpochSeconds marks a missing or unparsable date, so takeIf turns it
     * into null and the next source is tried. DATE_ADDED is also in seconds, so all three sources
     * share one unit.
     */
    private fun resolveTimestamp(cursor: Cursor, exifInterface: ExifInterface, locale: Locale): Long {
        return exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            .let { ExifTimestamps.toEpochSeconds(it, locale) }
            .takeIf { it != 0L }
            // fallback if TAG_DATETIME_ORIGINAL is missing or unparsable
            ?: exifInterface.getAttribute(ExifInterface.TAG_DATETIME)
                .let { ExifTimestamps.toEpochSeconds(it, locale) }
                .takeIf { it != 0L }
            // if both do not exist, use date_added in MediaStore database
            ?: cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
    }

    fun readMetadata(cursor: Cursor, exifInterface: ExifInterface, locale: Locale): ImageMetadata? {
        try {
            // Null when there are no usable GPS tags, in which case both coordinates become 0.0.
            val latLng = exifInterface.latLong

            return ImageMetadata(
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)),
                this.resolveTimestamp(cursor, exifInterface, locale),
                cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)),
                this.isFavorite(cursor),
                latLng?.get(0) ?: 0.0, // latitude
                latLng?.get(1) ?: 0.0, // longitude
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)),
                exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED),
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)),
            )
        } catch (e: Throwable) {
            // Throwable also covers a missing column from getColumnIndexOrThrow, so the caller
            // gets null rather than an exception.
            Log.e("ImageMetadataScanner", "failed to get image metadata from cursor", e)
            return null
        }
    }

    /**
     * IS_FAVORITE is read only on Android R (API 30) and later. On older versions the column is
     * never read and the image counts as not favorite.
     */
    private fun isFavorite(cursor: Cursor) =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.IS_FAVORITE)) != 0
}
