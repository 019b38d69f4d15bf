package app.upload.model

import com.getcapacitor.JSObject
import org.json.JSONArray
import org.json.JSONException
import java.net.URI

object UploadParamsParser {
    private fun <T> JSONArray.objects(parse: (JSObject) -> T): List<T> =
        (0 until length()).map { parse(JSObject.fromJSONObject(getJSONObject(it))) }

    /**
     * Keys are UploadData's field names; a missing one throws JSONException.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun parse(json: JSObject): UploadData = UploadData(
        imagesToUpload = json.getJSONArray("imagesToUpload").objects(ImageToUploadParser::fromJsObject),
        projectId = json.get("projectId").toString(),
        resumeToProjectId = json.get("resumeToProjectId").toString(),
        backendUrl = URI(json.get("backendUrl").toString()),
        cookie = CookieParser.fromJsObject(JSObject.fromJSONObject(json.getJSONObject("cookie"))),
        translations = json.getJSONArray("translations").objects(TranslationParser::fromJsObject),
        totalNumberOfImages = json.getInt("totalNumberOfImages"),
        tenantAndLocale = json.get("tenantAndLocale").toString(),
        purpose = json.get("purpose").toString(),
    )
}
