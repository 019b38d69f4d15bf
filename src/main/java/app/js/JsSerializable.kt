package app.js

import com.getcapacitor.JSObject

/**
 * A value that is sent to the web page as a JSObject.
 */
interface JsSerializable {
    fun toJsObject(): JSObject
}
