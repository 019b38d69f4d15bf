package app.exif

import android.provider.BaseColumns
import android.provider.MediaStore.Images.ImageColumns

object AlbumQueries {
    fun columns(): Array<String> =
        arrayOf(ImageColumns.DATA, ImageColumns.BUCKET_ID, ImageColumns.BUCKET_DISPLAY_NAME)
}

object ImageQueries {
    fun projection(): Array<String> = arrayOf(BaseColumns._ID)

    /**
     * One bucket id argument; the same mime types as the album query.
     */
    fun bucketSelection(): String =
        "bucket_id = ? AND mime_type IN ('image/jpeg', 'image/png', 'image/heic')"
}
