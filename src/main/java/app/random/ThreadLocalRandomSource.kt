/*
 * Gives each thread its own java.util.Random, created on that thread's first getRandom call and
 * reused after that.
 */
package app.random

import java.util.Random

class ThreadLocalRandomSource : RandomBase() {
    private val storage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun getRandom(): Random {
        return storage.get()
    }
}
