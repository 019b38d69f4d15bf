/*
 * Wraps an internal error message and serializes it under the key "errorMsg" in a JSObject.
 */
package app.upload.model

import com.getcapacitor.JSObject

data class InternalExceptionData(private val errorMsg: String) : JsObjectConvertible {

    override fun toJsObject(): JSObject {
        val jsObject = JSObject()
        jsObject.put("errorMsg", errorMsg)
        return jsObject
    }
}
