package model

import app.upload.model.ImageSize

enum class ErrorCode { FILE_NOT_EXISTING, FILE_TOO_LARGE_ERROR, AUTHENTICATION_ERROR, CONNECTION_ERROR, INTERNAL_ERROR }

/**
 * The bytes to upload and the image size they have.
 */
class ImageContent(val size: ImageSize, val content: ByteArray)

/**
 * The names matched against the "key" of the upload call's translations.
 */
enum class TranslationKey {
    CHANNEL,
    UPLOAD_IN_PROGRESS,
    UPLOAD_ERROR_TITLE,
    UPLOAD_ERROR_BODY,
    UPLOAD_FINISHED_TITLE,
    UPLOAD_FINISHED_BODY,
    UPLOAD_AUTHENTICATION_ERROR_TITLE,
    UPLOAD_AUTHENTICATION_ERROR_BODY,
}
