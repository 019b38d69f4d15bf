/*
 * Describes an image-upload entry point by project id and purpose, and serializes it into a
 * JSObject.
 */
package app.upload

import app.upload.model.JsObjectConvertible
import com.getcapacitor.JSObject

data class UploadEntryPointResult(
    private val projectId: String?,
    private val purpose: String?
) : JsObjectConvertible {

    /**
     * type is declared outside the primary constructor, so the generated equals, hashCode and
     * toString ignore it. Its value is always IMAGE_UPLOAD.
     */
    val type: UploadType = UploadType.IMAGE_UPLOAD

    override fun toJsObject(): JSObject {
        val jsObject = JSObject()
        jsObject.put("type", type)
        jsObject.put("purpose", purpose)
        jsObject.put("projectId", projectId)
        return jsObject
    }
}
