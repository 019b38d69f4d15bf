package app.pool

interface Pool<T : Any> {
    /**
     * A pooled instance, or null when the pool is empty.
     */
    fun acquire(): T?

    /**
     * True when the instance was kept.
     */
    fun release(instance: T): Boolean
}
