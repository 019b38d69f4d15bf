/*
 * Bundles an image description with the thumbnail spec that applies to it.
 */
package app.thumbnail

data class ThumbnailRequest(
    val image: ImageInfo,
    val thumbnailSpec: ThumbnailSpec,
)
