/*
 * Wraps an enum's entries array as a read-only, serializable list. Membership and index lookups
 * check only the slot at each element's ordinal and never scan the array.
 */
package app.enums

import java.io.Serializable

private class EnumEntriesList<T>(private val entries: Array<T>) : AbstractList<T>(), Serializable
        where T : Enum<T> {

    override val size: Int get() = entries.size

    // An entry belongs to the list only if it sits at its own ordinal
    override fun contains(element: T): Boolean =
        entries.getOrNull(element.ordinal) === element

    override operator fun get(index: Int): T {
        if (index !in entries.indices) throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        // With ordinal 2, this returns 2 only if entries[2] is that same instance. Otherwise it
        // returns -1.
        return if (entries.getOrNull(ordinal) !== element) -1 else ordinal
    }

    // Lookup checks only the ordinal slot, so the first and last index always coincide.
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
