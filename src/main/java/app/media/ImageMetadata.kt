/*
 * Holds one image's metadata and converts it to a Capacitor JSObject. The conversion reports HEIC
 * images as JPEG and swaps width and height when the orientation marks the image as turned.
 */
package app.media

import app.js.JsSerializable
import com.getcapacitor.JSObject

data class ImageMetadata(
    val id: Long,
    val data: String,
    val dateTaken: Long,
    val height: Int,
    val isFavorite: Boolean,
    val latitude: Double,
    val longitude: Double,
    val mimeType: String,
    val orientation: Int,
    val size: Long,
    val title: String,
    val width: Int
) : JsSerializable {

    override fun toJsObject(): JSObject {
        // This is an exact string match, so any other spelling or case of the type passes through
        // unchanged.
        val isHeic = mimeType == "image/heic"
        val result = JSObject()
        result.put("id", id)
        result.put("title", title)
        result.put("data", data)
        result.put("mime_type", if (isHeic) "image/jpeg" else mimeType)
        result.put("size", size)
        result.put("is_favorite", isFavorite)
        // For example, a 4000x3000 image with orientation 6 is reported as width 3000 and height
        // 4000.
        if (hasSwappedDimensions()) {
            result.put("width", height)
            result.put("height", width)
        } else {
            result.put("width", width)
            result.put("height", height)
        }
        result.put("orientation", orientation)
        result.put("date_added", dateTaken)
        result.put("lat", latitude)
        result.put("lon", longitude)
        return result
    }

    /**
     * EXIF orientations 5 to 8 turn the image by 90 or 270 degrees.
     */
    fun hasSwappedDimensions(): Boolean = orientation in 5..8
}
