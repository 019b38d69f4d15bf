/*
 * Builds a Cookie from a JSObject and throws NullPointerException through !! when "id" or "name"
 * is absent.
 */
package app.upload.model

import com.getcapacitor.JSObject

object CookieParser {
    @JvmStatic
    fun fromJsObject(jsObject: JSObject): Cookie {
        val id = jsObject.getString("id")!!
        val name = jsObject.getString("name")!!
        return Cookie(name, id)
    }
}
