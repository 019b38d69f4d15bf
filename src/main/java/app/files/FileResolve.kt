/*
 * Joins a relative path onto a receiver path and returns rooted paths unchanged. It inserts one
 * separator only when the base lacks one.
 */
package app.files

import java.io.File

fun File.resolve(relative: File): File {
    if (relative.isRooted) return relative
    val base = toString()
    return if (base.isNotEmpty() && !base.endsWith(File.separatorChar)) {
        // Base lacks a trailing separator, so insert one
        File("$base${File.separatorChar}$relative")
    } else {
        File("$base$relative")
    }
}

fun File.resolve(relative: String): File {
    return resolve(File(relative))
}
