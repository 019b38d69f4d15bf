/*
 * Carries the plugin call during which an HTTP error occurred, plus an optional internal message.
 * It offers value equality over both fields and a JSObject form.
 */
package app.upload.model

import com.getcapacitor.JSObject

class HttpExceptionData(
    private val call: PluginCallType,
    private val internalMsg: String?
) : JsObjectConvertible {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HttpExceptionData) return false

        if (call != other.call) return false
        if (internalMsg != other.internalMsg) return false

        return true
    }

    override fun hashCode(): Int {
        var result = call.hashCode()
        // A null message hashes as 0, so two instances with the same call and null messages are
        // equal and share a hash.
        result = 31 * result + (internalMsg?.hashCode() ?: 0)
        return result
    }

    override fun toJsObject(): JSObject {
        val jsObject = JSObject()
        // The call is sent as its name string rather than its ordinal.
        jsObject.put("call", call.name)
        jsObject.put("internalMsg", internalMsg)
        return jsObject
    }

    override fun toString(): String {
        return "HTTPExceptionData(call=$call, internalMsg=$internalMsg)"
    }
}
