package volume

import app.media.VolumeVersion

sealed class VolumeChange {
    /** New volume, or its MediaStore version changed: scan it whole. */
    object Added : VolumeChange()

    /** Scan what changed after the stored [generation]. */
    data class Modified(val generation: Long) : VolumeChange()

    object Unchanged : VolumeChange()
}

object VolumeChangeDiffer {
    /**
     * One change per current volume, keyed by its name.
     */
    fun diff(stored: Map<String, VolumeVersion>, current: Map<String, VolumeVersion>): Map<String, VolumeChange> =
        current.mapValues { (name, version) ->
            val old = stored[name]
            when {
                old == null || old.version != version.version -> VolumeChange.Added
                old.generation != version.generation -> VolumeChange.Modified(old.generation)
                else -> VolumeChange.Unchanged
            }
        }
}
