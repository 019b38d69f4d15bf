/*
 * Turns the upload call's JSObject into UploadData, handing images, cookie and translations to
 * their own parsers and reading the other fields directly.
 */
package app.upload.model

import com.getcapacitor.JSObject
import jsutil.getJSObjectArray
import org.json.JSONException
import java.net.URI

/**
 * parse reads text fields with get(...).toString(), so a JSON null arrives as the text "null"
 * instead of failing; totalNumberOfImages must be an int, and imagesToUpload and translations must
 * be arrays of objects.
 */
object UploadParamsParser {
    /**
     * Keys are UploadData's field names; a missing one throws JSONException.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun parse(json: JSObject): UploadData = UploadData(
        imagesToUpload = json.getJSObjectArray("imagesToUpload").map(ImageToUploadParser::fromJsObject),
        projectId = json.get("projectId").toString(),
        resumeToProjectId = json.get("resumeToProjectId").toString(),
        backendUrl = URI(json.get("backendUrl").toString()),
        cookie = CookieParser.fromJsObject(JSObject.fromJSONObject(json.getJSONObject("cookie"))),
        translations = json.getJSObjectArray("translations").map(TranslationParser::fromJsObject),
        totalNumberOfImages = json.getInt("totalNumberOfImages"),
        tenantAndLocale = json.get("tenantAndLocale").toString(),
        purpose = json.get("purpose").toString(),
    )
}
