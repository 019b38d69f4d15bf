/*
 * Builds an ImageInfo from a JSObject; a null path or dimensions throws NullPointerException.
 */
package app.thumbnail

import com.getcapacitor.JSObject

fun imageInfoFromJs(jsObject: JSObject): ImageInfo {
    val path = jsObject.getString("path")!!
    val dimensions = sizeFromJs(jsObject.getJSObject("dimensions")!!)
    return ImageInfo(path, dimensions)
}
