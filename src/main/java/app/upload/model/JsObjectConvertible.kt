package app.upload.model

import com.getcapacitor.JSObject

/**
 * An upload result or error detail that is sent to the web page as a JSObject.
 */
interface JsObjectConvertible {
    fun toJsObject(): JSObject
}
