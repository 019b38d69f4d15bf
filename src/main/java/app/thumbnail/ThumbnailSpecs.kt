/*
 * Parses a ThumbnailSpec from the dimensions and rectangle objects in JS; if either is absent, it
 * throws NullPointerException.
 */
package app.thumbnail

import com.getcapacitor.JSObject

fun thumbnailSpecFromJs(jsObject: JSObject): ThumbnailSpec {
    val dimensions = jsObject.getJSObject("dimensions")!!
    val rectangle = jsObject.getJSObject("rectangle")!!
    return ThumbnailSpec(sizeFromJs(dimensions), rectangleFromJs(rectangle))
}
