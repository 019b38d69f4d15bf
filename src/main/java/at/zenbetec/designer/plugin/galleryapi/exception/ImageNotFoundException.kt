package at.zenbetec.designer.plugin.galleryapi.exception

/**
 * The image is unknown to MediaStore or has no metadata.
 */
class ImageNotFoundException : Exception("Image not found")
