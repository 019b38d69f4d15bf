/*
 * Declares storage operations for image metadata. The one concrete method feeds the input through
 * writeBatch in chunks and concatenates the returned lists. An empty list is emitted first, so an
 * empty input yields an empty list rather than a failing reduce.
 */
package app.media

import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.reduce

abstract class BatchProcessor {
    /**
     * Receives chunks in input order; for example, 120 images give calls with 50, 50 and 20.
     */
    protected abstract suspend fun writeBatch(images: List<ImageMetadata>): List<Long>

    // Writes the images in chunks of 50 and joins the results of all chunks
    suspend fun processInChunks(images: List<ImageMetadata>) =
        images
            .asSequence()
            .chunked(50)
            .asFlow()
            .map { writeBatch(it) }
            .onStart { emit(emptyList()) }
            .reduce { acc, batch -> acc + batch }

    abstract suspend fun deleteByDateTaken(lastDateTaken: Long)

    abstract suspend fun insert(image: ImageMetadata)

    abstract suspend fun getById(id: Long): ImageMetadata?
}
