/*
 * Wraps a file-too-large error message and serializes it under the key "message" in a JSObject.
 */
package app.upload.model

import com.getcapacitor.JSObject

data class FileTooLargeExceptionData(private val message: String) : JsObjectConvertible {

    override fun toJsObject(): JSObject {
        val jsObject = JSObject()
        jsObject.put("message", message)
        return jsObject
    }
}
