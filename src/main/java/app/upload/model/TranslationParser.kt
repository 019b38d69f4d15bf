/*
 * Builds a TranslationPair from the "key" and "value" entries of a JSObject and does not fail on
 * absent entries.
 */
package app.upload.model

import com.getcapacitor.JSObject

object TranslationParser {
    @JvmStatic
    fun fromJsObject(jsObject: JSObject): TranslationPair {
        // missing entries become the text "null"
        val key = jsObject.getString("key").toString()
        val value = jsObject.getString("value").toString()
        return TranslationPair(key, value)
    }
}
