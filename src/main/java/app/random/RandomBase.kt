package app.random

import java.util.Random

/**
 * A RandomGenerator drawing from the [Random] that [getRandom] gives.
 */
abstract class RandomBase : RandomGenerator() {
    abstract fun getRandom(): Random

    override fun nextInt(): Int = getRandom().nextInt()

    override fun nextInt(bound: Int): Int = getRandom().nextInt(bound)
}
