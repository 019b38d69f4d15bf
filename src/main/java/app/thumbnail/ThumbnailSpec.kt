/*
 * Pairs a size with a rectangle that together describe one thumbnail.
 */
package app.thumbnail

data class ThumbnailSpec(
    val dimensions: Size,
    val rectangle: Rectangle,
)
