/*
 * Keeps up to maxPoolSize reusable instances in a fixed array that works as a stack. release
 * pushes onto the top slot and acquire pops it, so the most recently released instance is handed
 * out first. Nothing here locks, and SynchronizedPool adds locking for callers on several threads.
 */
package app.pool

open class SimplePool<T : Any>(maxPoolSize: Int) : Pool<T> {
    private val elements: Array<Any?>
    private var size = 0

    init {
        // Zero or negative sizes are rejected, so elements always has at least one slot.
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        elements = arrayOfNulls(maxPoolSize)
    }

    /**
     * Compares by identity (===), not equals, and scans only the first size slots.
     */
    private fun contains(instance: T): Boolean {
        val count = size
        for (i in 0 until count) {
            if (elements[i] === instance) {
                return true
            }
        }
        return false
    }

    override fun release(instance: T): Boolean {
        // Releasing the same object twice without acquiring it in between throws instead of
        // storing it twice.
        if (contains(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        if (size < elements.size) {
            elements[size] = instance
            size++
            return true
        }
        // When the pool is full, the instance is not stored and stays with the caller.
        return false
    }

    override fun acquire(): T? {
        if (size > 0) {
            val lastPooledIndex = size - 1
            @Suppress("UNCHECKED_CAST")
            val instance = elements[lastPooledIndex] as T
            // Clearing the popped slot drops the pool's reference to the handed-out instance.
            elements[lastPooledIndex] = null
            size--
            return instance
        }
        return null
    }
}
