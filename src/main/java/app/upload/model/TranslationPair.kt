/*
 * Holds a key/value text pair. Two pairs are equal only when both key and value match, and the
 * hash is 31 times the key's hash plus the value's hash.
 */
package app.upload.model

class TranslationPair(val key: String, val value: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TranslationPair) return false

        if (key != other.key) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "Translation(key=$key, value=$value)"
    }
}
