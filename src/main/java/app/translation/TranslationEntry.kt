/*
 * Holds an id/value text pair read from a Capacitor JSObject, with equality and hashing over both
 * fields.
 */
package app.translation

import com.getcapacitor.JSObject

class TranslationEntry(val id: String, val value: String) {

    companion object {
        /**
         * Reads "id" and "value"; either one missing throws JSONException.
         */
        fun fromJson(json: JSObject): TranslationEntry =
            TranslationEntry(json.get("id").toString(), json.get("value").toString())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TranslationEntry) return false
        // Two entries are equal only when both id and value match. The hash follows the same
        // fields: id "a" (hash 97) and value "b" (hash 98) give 97*31+98 = 3105.
        return id == other.id && value == other.value
    }

    override fun hashCode(): Int {
        return id.hashCode() * 31 + value.hashCode()
    }

    override fun toString(): String {
        return "Translation(id=$id, value=$value)"
    }
}
