/*
 * Parses a ThumbnailRequest by handing the image and thumbnailSpec objects to their own parsers; a
 * missing key throws.
 */
package app.thumbnail

import com.getcapacitor.JSObject

fun thumbnailRequestFromJs(jsObject: JSObject): ThumbnailRequest {
    val image = jsObject.getJSObject("image")!!
    val thumbnailSpec = jsObject.getJSObject("thumbnailSpec")!!
    return ThumbnailRequest(imageInfoFromJs(image), thumbnailSpecFromJs(thumbnailSpec))
}
