/*
 * Opens the private SharedPreferences file that holds media info, from any Context.
 */
package album

import android.content.Context
import android.content.SharedPreferences

fun getMediaInfoPreferences(context: Context): SharedPreferences {
    return context.getSharedPreferences("at.zenbetec.designer.media-info", Context.MODE_PRIVATE)
}
