/*
 * A rectangle defined by two corners that also acts as a Size and serializes both corners into a
 * JSObject.
 */
package app.thumbnail

import app.js.JsSerializable
import com.getcapacitor.JSObject

data class Rectangle(
    val topLeft: Point,
    val bottomRight: Point,
) : Size, JsSerializable {

    /**
     * Corners (10,5) and (40,25) give width 30 and height 20, and swapped corners give negative
     * values.
     */
    override val width: Int
        get() {
            return bottomRight.x - topLeft.x
        }

    override val height: Int
        get() {
            return bottomRight.y - topLeft.y
        }

    override fun toJsObject(): JSObject {
        return JSObject().apply {
            put("topLeft", topLeft.toJsObject())
            put("bottomRight", bottomRight.toJsObject())
        }
    }
}
