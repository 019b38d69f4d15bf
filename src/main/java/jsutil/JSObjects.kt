package jsutil

import com.getcapacitor.JSObject

/**
 * The objects of the array [name]; a missing array or a non-object entry throws JSONException.
 */
fun JSObject.getJSObjectArray(name: String): List<JSObject> {
    val array = getJSONArray(name)
    return (0 until array.length()).map { JSObject.fromJSONObject(array.getJSONObject(it)) }
}
