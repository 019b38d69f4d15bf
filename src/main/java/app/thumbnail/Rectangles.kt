/*
 * Parses a Rectangle from nested corner objects in JS, and clamps a rectangle's corners into an
 * image's bounds.
 */
package app.thumbnail

import com.getcapacitor.JSObject

fun rectangleFromJs(jsObject: JSObject): Rectangle {
    val topLeft = jsObject.getJSObject("topLeft")!!
    val bottomRight = jsObject.getJSObject("bottomRight")!!
    return Rectangle(topLeft = pointFromJs(topLeft), bottomRight = pointFromJs(bottomRight))
}

/**
 * Each coordinate is coerced on its own into 0..width or 0..height. For example, x=-5 becomes 0,
 * and x=120 with width 100 becomes 100.
 */
fun Rectangle.clampToBounds(dimensions: Size): Rectangle {
    val topLeft = Point(
        x = topLeft.x.coerceIn(0..dimensions.width),
        y = topLeft.y.coerceIn(0..dimensions.height),
    )
    val bottomRight = Point(
        x = bottomRight.x.coerceIn(0..dimensions.width),
        y = bottomRight.y.coerceIn(0..dimensions.height),
    )
    return Rectangle(topLeft, bottomRight)
}
