package app.upload.model

/** The backend request an HTTP error belongs to. */
enum class PluginCallType { GET_UPLOAD_URL, UPLOAD, CONFIRM_UPLOAD }

data class ImageSize(val width: Int, val height: Int)
