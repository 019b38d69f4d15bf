/*
 * A point sent to the web page as a JSObject with keys x and y.
 */
package app.thumbnail

import app.js.JsSerializable
import com.getcapacitor.JSObject

data class Point(val x: Int, val y: Int) : JsSerializable {
    override fun toJsObject(): JSObject = JSObject().apply {
        put("x", x)
        put("y", y)
    }
}
