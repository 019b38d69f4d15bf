/*
 * Wraps the path of a file that could not be found and serializes it under "originalPath" in a
 * JSObject for the web layer.
 */
package app.upload.model

import com.getcapacitor.JSObject

data class FileNotExistingExceptionData(private val originalPath: String) : JsObjectConvertible {

    override fun toJsObject(): JSObject {
        val jsObject = JSObject()
        jsObject.put("originalPath", originalPath)
        return jsObject
    }

    override fun toString(): String {
        return "FileNotExistingExeptionData(originalPath=$originalPath)"
    }
}
