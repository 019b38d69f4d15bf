/*
 * Declares an abstract int source whose companion is itself a RandomGenerator, so callers can call
 * RandomGenerator.nextInt() directly. The companion forwards each call to one instance that
 * RandomFactory builds when the companion is initialized.
 */
package app.random

import app.compat.RandomFactory
import java.io.Serializable

abstract class RandomGenerator {

    abstract fun nextInt(): Int

    abstract fun nextInt(bound: Int): Int

    companion object DefaultRandomGenerator : RandomGenerator(), Serializable {

        private val defaultInstance: RandomGenerator = RandomFactory.instance.createRandomGenerator()

        override fun nextInt(): Int {
            return defaultInstance.nextInt()
        }

        override fun nextInt(bound: Int): Int {
            return defaultInstance.nextInt(bound)
        }
    }
}
