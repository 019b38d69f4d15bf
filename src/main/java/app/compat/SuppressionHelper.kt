/*
 * Adds a suppressed exception to a cause through a reflectively found Throwable method, and
 * returns a new ThreadLocalRandomSource as the random generator. Subclasses may override either
 * behaviour.
 */
package app.compat

import app.random.RandomGenerator
import app.random.ThreadLocalRandomSource
import java.lang.reflect.Method

abstract class SuppressionHelper {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Looks up [Throwable.addSuppressed] and [Throwable.getSuppressed] via reflection.
     */
    private object ThrowableMethods {
        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            // Only the overload with a single Throwable parameter matches. If none is found, the
            // field stays null and addSuppressed does nothing.
            addSuppressedMethod = methods.find { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
            getSuppressedMethod = methods.find { it.name == "getSuppressed" }
        }
    }

    open fun createRandomGenerator(): RandomGenerator = ThreadLocalRandomSource()
}
