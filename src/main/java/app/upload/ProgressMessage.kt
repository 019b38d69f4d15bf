/*
 * Carries upload progress (state, images done, total) and converts it into a JSObject for the web
 * layer.
 */
package app.upload

import com.getcapacitor.JSObject

data class ProgressMessage(
    private val state: ProgressState,
    private val count: Int,
    private val totalNumberOfImages: Int
) {

    override fun toString(): String {
        return "ProgressMessage(state=$state, count=$count, totalNumberOfImages=$totalNumberOfImages)"
    }

    fun toJsObject(): JSObject {
        val jsObject = JSObject()
        // The state goes out as its enum ordinal, so reordering the ProgressState constants
        // changes the numbers the receiver sees.
        jsObject.put("state", state.ordinal)
        jsObject.put("count", count)
        jsObject.put("totalNumberOfImages", totalNumberOfImages)
        // needsForeground is always sent as false.
        jsObject.put("needsForeground", false)
        return jsObject
    }
}
