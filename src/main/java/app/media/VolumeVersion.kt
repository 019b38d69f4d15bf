/*
 * Holds a volume's name, its version string and its generation number.
 */
package app.media

data class VolumeVersion(
    val name: String,
    val version: String,
    val generation: Long
)
