/*
 * Describes one image to upload: its id, original and target size, JPEG quality, MIME type, and
 * the source of its pixels, which is either a local file path or inline content. Equality and
 * hashing cover all nine properties, including the private type.
 */
package app.upload.model

class ImageToUpload(
    val id: String,
    val targetSize: ImageSize,
    val originalSize: ImageSize,
    private val type: String,
    val jpgQuality: Int,
    val useOriginalImage: Boolean,
    val mimeType: String,
    /**
     * file path of an existing local image; may be null when imageContent is set
     */
    val originalPath: String?,
    /**
     * image content; may be null when originalPath is set
     */
    val imageContent: String?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageToUpload) return false

        if (id != other.id) return false
        if (targetSize != other.targetSize) return false
        if (originalSize != other.originalSize) return false
        if (type != other.type) return false
        if (jpgQuality != other.jpgQuality) return false
        if (useOriginalImage != other.useOriginalImage) return false
        if (mimeType != other.mimeType) return false
        if (originalPath != other.originalPath) return false
        if (imageContent != other.imageContent) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + targetSize.hashCode()
        result = 31 * result + originalSize.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + jpgQuality.hashCode()
        // The flag adds 1 when true and 0 when false before the next multiply by 31.
        result = 31 * result + (if (useOriginalImage) 1 else 0)
        result = 31 * result + mimeType.hashCode()
        // A null path or null content contributes 0, which matches the null-aware comparisons in
        // equals.
        result = 31 * result + (originalPath?.hashCode() ?: 0)
        result = 31 * result + (imageContent?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The full imageContent is printed, so logging an image built from inline content writes
        // all of that content.
        return "ImageToUpload(id=$id, targetSize=$targetSize, originalSize=$originalSize, type=$type, jpgQuality=$jpgQuality, useOriginalImage=$useOriginalImage, mimeType=$mimeType, originalPath=$originalPath, imageContent=$imageContent)"
    }
}
