package app.thumbnail

interface Size {
    val width: Int
    val height: Int
}

data class FixedSize(override val width: Int, override val height: Int) : Size

/**
 * Per-axis factors between two sizes.
 */
data class ScaleFactor(val width: Double, val height: Double)
