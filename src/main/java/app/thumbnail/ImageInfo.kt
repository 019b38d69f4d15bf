/*
 * Holds an image's path together with its dimensions as one value.
 */
package app.thumbnail

data class ImageInfo(
    val path: String,
    val dimensions: Size,
)
