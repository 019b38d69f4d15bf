/*
 * Builds an ImageSize from the integer "width" and "height" entries and throws
 * NullPointerException when either is missing.
 */
package app.upload.model

import com.getcapacitor.JSObject

object ImageSizeParser {
    @JvmStatic
    fun fromJsObject(jsObject: JSObject): ImageSize {
        val width = jsObject.getInteger("width")!!
        val height = jsObject.getInteger("height")!!
        return ImageSize(width, height)
    }
}
