package json

import org.json.JSONArray

/**
 * Maps each index of the array in order; a JSONException from [transform] ends the mapping.
 */
fun <T> JSONArray.toList(transform: (index: Int, array: JSONArray) -> T): List<T> =
    (0 until length()).map { transform(it, this) }
