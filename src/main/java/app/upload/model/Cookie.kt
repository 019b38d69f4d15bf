/*
 * Holds a cookie name and id. Equality and hashing use both fields, while name is private and is
 * used only by equals, hashCode and toString.
 */
package app.upload.model

class Cookie(private val name: String, val id: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Cookie) return false

        if (id != other.id) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + id.hashCode()
        return result
    }

    override fun toString(): String {
        return "Cookie(name=$name, id=$id)"
    }
}
