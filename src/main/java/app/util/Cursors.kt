package app.util

import android.database.Cursor

/**
 * Maps the cursor's remaining rows in order, moving it to the end.
 */
fun <T> Cursor.map(transform: Cursor.() -> T): List<T> {
    val result = mutableListOf<T>()
    while (moveToNext()) {
        result.add(transform())
    }
    return result
}
