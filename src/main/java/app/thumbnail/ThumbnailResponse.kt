package app.thumbnail

import app.js.JsSerializable
import com.getcapacitor.JSObject

data class ThumbnailResponse(
    val imageResource: String,
    val dimensions: Size,
    val rectangle: Rectangle,
) : JsSerializable {

    /**
     * dimensions is written with the width and height keys that sizeFromJs reads back.
     */
    override fun toJsObject(): JSObject {
        return JSObject().apply {
            put("imageResource", this@ThumbnailResponse.imageResource)
            put("dimensions", this@ThumbnailResponse.dimensions.toJs())
            put("rectangle", this@ThumbnailResponse.rectangle.toJsObject())
        }
    }
}
