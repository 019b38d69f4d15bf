package app.files

import java.io.File

// Length of the root prefix of a path, e.g. "/", "//host/share/", "C:\" or "C:"; 0 if there is none.
private fun rootLength(path: String): Int {
    // A network path that ends before its share, e.g. "//host/share", is all root.
    val separatorChar = File.separatorChar
    val first = path.indexOf(separatorChar, 0)
    if (first == 0) {
        if (path.length > 1 && path[1] == separatorChar) {
            // Network path: "//host/share/" is the root
            val hostEnd = path.indexOf(separatorChar, 2)
            if (hostEnd >= 0) {
                val shareEnd = path.indexOf(separatorChar, hostEnd + 1)
                return if (shareEnd >= 0) shareEnd + 1 else path.length
            }
        }
        // A single leading separator, or "//host" with no separator after the host, gives a
        // one-character root.
        return 1
    }
    // Drive root, e.g. "C:\"
    if (first > 0 && path[first - 1] == ':') {
        return first + 1
    }
    // Bare drive, e.g. "C:"
    if (first == -1 && path.endsWith(':')) {
        return path.length
    }
    return 0
}

val File.isRooted: Boolean
    get() = rootLength(path) > 0
