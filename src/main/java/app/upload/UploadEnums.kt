package app.upload

import app.upload.model.JsObjectConvertible
import com.getcapacitor.JSObject

/** Sent to the page as its ordinal. */
enum class ProgressState { Uploading, Finished, Cancelled }

/** Extras of the worker's progress broadcast. */
enum class ProgressExtra { FINISHED_UPLOADING, CURRENT_IMAGE, TOTAL_NUMBER_OF_IMAGES, UNAUTHENTICATED }

/** Extras of the worker's error broadcast. */
enum class ErrorExtra { ERROR_MESSAGE, ERROR_CODE, ERROR_DETAILS }

enum class UploadType { IMAGE_UPLOAD, IDLE }

/** The entry point while no upload is running or waiting. */
class UploadIdle : JsObjectConvertible {
    override fun toJsObject(): JSObject = JSObject().apply { put("type", UploadType.IDLE) }
}
