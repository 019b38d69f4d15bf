/*
 * Holds one album's fields and turns them into a JSObject, writing name under "title" and the
 * mutable imageCount, which starts at 0, under "numberOfImages".
 */
package album

import app.media.ImageMetadata
import app.js.JsSerializable

import com.getcapacitor.JSObject

data class Album(
    private val id: String,
    private val name: String,
    private val previewImage: ImageMetadata,
    private val isCamera: Boolean,
    var imageCount: Long = 0
) : JsSerializable {
    override fun toJsObject() = JSObject().apply {
        put("id", id)
        put("title", name)
        put("numberOfImages", imageCount)
        put("isCamera", isCamera)
        put("previewImage", previewImage.toJsObject())
    }
}
