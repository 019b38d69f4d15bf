/*
 * Converts a JsSerializable list into a Capacitor JSArray holding one JSObject per element.
 */
package conversion

import app.js.JsSerializable
import com.getcapacitor.JSArray

/**
 * Keeps the list's order.
 */
fun List<JsSerializable>.toJSArray(): JSArray {
    val array = JSArray()
    forEach { array.put(it.toJsObject()) }
    return array
}
