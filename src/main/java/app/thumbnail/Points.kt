/*
 * Reads the integer x and y keys into a Point; either being null throws.
 */
package app.thumbnail

import com.getcapacitor.JSObject

fun pointFromJs(jsObject: JSObject): Point {
    val x = jsObject.getInteger("x")!!
    val y = jsObject.getInteger("y")!!
    return Point(x, y)
}
