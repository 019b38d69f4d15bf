/*
 * Turns a JSObject into an ImageToUpload and reads the nested originalSize and targetSize through
 * ImageSizeParser. Required entries go through !!, so a missing one throws NullPointerException.
 * The path and the content may each be missing, but not both.
 */
package app.upload.model

import com.getcapacitor.JSObject

object ImageToUploadParser {
    @JvmStatic
    fun fromJsObject(jsObject: JSObject): ImageToUpload {
        val id = jsObject.getString("id")!!
        val originalSizeJs = jsObject.getJSObject("originalSize")!!
        val originalSize = ImageSizeParser.fromJsObject(originalSizeJs)
        val jpgQuality = jsObject.getInteger("jpgQuality")!!
        val targetSizeJs = jsObject.getJSObject("targetSize")!!
        val targetSize = ImageSizeParser.fromJsObject(targetSizeJs)
        val type = jsObject.getString("type")!!
        val mimeType = jsObject.getString("mimeType")!!
        val originalPath: String? = jsObject.getString("originalPath")
        val imageContent: String? = jsObject.getString("imageContent")
        // If neither "originalPath" nor "imageContent" is present, this throws. If only
        // "imageContent" is present, parsing goes on.
        if (originalPath == null && imageContent == null) {
            throw IllegalArgumentException("either originalPath or imageContent must be set")
        }
        // useOriginalImage is looked up only when there is a file path. An image with only inline
        // content always gets false.
        val useOriginalImage = if (originalPath != null) jsObject.getBoolean("useOriginalImage") else false

        return ImageToUpload(
            id,
            targetSize,
            originalSize,
            type,
            jpgQuality,
            useOriginalImage,
            mimeType,
            originalPath,
            imageContent
        )
    }
}
