package dao

import app.media.VolumeVersion

/**
 * The volume_version table: the MediaStore version and generation of each scanned volume.
 */
interface MediaDao {
    suspend fun getAll(): List<VolumeVersion>

    suspend fun upsert(volumeVersion: VolumeVersion)
}
