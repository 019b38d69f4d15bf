/*
 * Converts between Size and the page's JSObject with integer keys width and height, building a
 * FixedSize through of when reading.
 */
package app.thumbnail

import com.getcapacitor.JSObject

fun of(width: Int, height: Int): Size {
    return FixedSize(width, height)
}

/**
 * A missing width or height throws NullPointerException.
 */
fun sizeFromJs(jsObject: JSObject): Size {
    val width = jsObject.getInteger("width")!!
    val height = jsObject.getInteger("height")!!
    return of(width, height)
}

fun Size.toJs(): JSObject {
    return JSObject().apply {
        put("width", this@toJs.width)
        put("height", this@toJs.height)
    }
}
