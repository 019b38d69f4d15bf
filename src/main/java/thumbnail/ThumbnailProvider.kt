/*
 * Produces a thumbnail for an image URI as a base64 WebP data URL, returned in a ThumbnailResponse
 * with its pixel size and source rectangle. loadThumbnail runs on the IO dispatcher. It widens the
 * requested rectangle to even coordinates and clamps it to the image. Glide then either crops that
 * region at full resolution or fits the whole image into the requested dimensions. encodeInMemory
 * encodes the bitmap inside a memory reservation; failures are reported to Sentry, logged and
 * turned into null.
 */
package thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Base64OutputStream
import android.util.Log

import app.thumbnail.Point
import app.thumbnail.Rectangle
import app.thumbnail.Size
import app.thumbnail.ThumbnailRequest
import app.thumbnail.ThumbnailResponse
import app.thumbnail.clampToBounds
import app.thumbnail.of

import app.transform.CropTransform

import at.zenbetec.designer.memory.MemoryManagerService
import at.zenbetec.designer.memory.MemoryUnavailableException

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy

import io.sentry.Sentry

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThumbnailProvider(private val context: Context, private val memoryService: MemoryManagerService) {
    companion object {
        /**
         * WEBP_LOSSY is used from API R onward and plain WEBP before it, for both Glide's cached
         * resource and the base64 output.
         */
        private val COMPRESSION_FORMAT =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY
            else Bitmap.CompressFormat.WEBP
    }

    private suspend fun encodeInMemory(bitmap: Bitmap): String {
        // Memory to request for encoding, estimated from the bitmap's allocation size.
        val memoryNeeded = (bitmap.allocationByteCount * 1.35F).toLong()
        // For example, a 1000x1000 ARGB_8888 bitmap allocates 4,000,000 bytes, so 5,400,000 are
        // requested; the lambda's string is the method's result.
        return memoryService.allocateMemory(memoryNeeded) {
            ByteArrayOutputStream().use { outputStream ->
                Base64OutputStream(outputStream, Base64.NO_WRAP or Base64.NO_CLOSE).use { base64 ->
                    bitmap.compress(COMPRESSION_FORMAT, 90, base64)
                    // Closing here flushes the encoder's last group and padding before the string
                    // is built, while NO_CLOSE keeps outputStream readable and NO_WRAP keeps the
                    // text on one line.
                    base64.close()
                    "data:image/webp;base64,${outputStream}"
                }
            }
        }
    }

    /**
     * Rectangles that come out empty or inverted after clamping fail this check.
     */
    private fun hasPositiveSize(rectangle: Rectangle): Boolean {
        return rectangle.width > 0 && rectangle.height > 0
    }

    /**
     * No crop is needed only when the rectangle spans exactly (0,0) to (width,height); on a
     * 4000x3000 image, (0,2)-(4000,3000) still needs one.
     */
    private fun isCropNeeded(image: Size, rectangle: Rectangle): Boolean {
        val topLeft = rectangle.topLeft
        val bottomRight = rectangle.bottomRight
        val topLeftIs00 = topLeft.x == 0 && topLeft.y == 0
        val bottomRightIsImageSize = bottomRight.x == image.width && bottomRight.y == image.height
        return !topLeftIs00 || !bottomRightIsImageSize
    }

    suspend fun loadThumbnail(uri: Uri, request: ThumbnailRequest): ThumbnailResponse? {
        return withContext(Dispatchers.IO) {
            val spec = request.thumbnailSpec
            val rectangle = spec.rectangle
            val topLeft = rectangle.topLeft
            val bottomRight = rectangle.bottomRight
            // Round the crop rectangle outward to even coordinates.
            val topLeftFactorized = Point(
                if (topLeft.x % 2 == 1) topLeft.x - 1 else topLeft.x,
                if (topLeft.y % 2 == 1) topLeft.y - 1 else topLeft.y
            )
            // For example, (3,5)-(7,8) becomes (2,4)-(8,8), so the area only grows; negative odd
            // values have remainder -1 and stay unchanged.
            val bottomRightFactorized = Point(
                if (bottomRight.x % 2 == 1) bottomRight.x + 1 else bottomRight.x,
                if (bottomRight.y % 2 == 1) bottomRight.y + 1 else bottomRight.y
            )
            val origRectangle = Rectangle(topLeftFactorized, bottomRightFactorized)
            val image = request.image.dimensions
            // Rounding can push edges past the image, so the rectangle is clamped to the request's
            // image dimensions before the size check.
            val rectangleInImageBounds = origRectangle.clampToBounds(image)
            // Returning here means no Glide load is started.
            if (!hasPositiveSize(rectangleInImageBounds)) {
                return@withContext null
            }
            val dimensions = spec.dimensions

            var glideRequest = Glide.with(context)
                .asBitmap()
                .load(uri)
                .encodeFormat(COMPRESSION_FORMAT)

            val thumbnailRectangle: Rectangle
            if (isCropNeeded(image, rectangleInImageBounds)) {
                // Decoding without downsampling hands CropTransform the full-size bitmap together
                // with the image size and the clamped rectangle, which is also reported back.
                glideRequest = glideRequest.downsample(DownsampleStrategy.NONE)
                glideRequest = glideRequest.transform(CropTransform(image, rectangleInImageBounds))
                thumbnailRectangle = rectangleInImageBounds
            } else {
                // The whole image is scaled to fit inside the requested dimensions, and the
                // reported rectangle covers all of it.
                glideRequest = glideRequest.centerInside()
                thumbnailRectangle = Rectangle(
                    Point(0, 0),
                    Point(image.width, image.height)
                )
            }
            // get() blocks this IO thread until Glide finishes or fails.
            val submit = glideRequest.submit(dimensions.width, dimensions.height)
            try {
                val bitmap = submit.get()
                // The size comes from the bitmap itself, which can be smaller than the requested
                // dimensions.
                val size = of(bitmap.width, bitmap.height)
                val thumbnail = encodeInMemory(bitmap)
                ThumbnailResponse(thumbnail, size, thumbnailRectangle)
            } catch (ex: IOException) {
                Sentry.captureException(ex)
                Log.e("ThumbnailProvider", "Could not convert thumbnail to Base64.", ex)
                null
            } catch (ex: MemoryUnavailableException) {
                Sentry.captureException(ex)
                Log.e("ThumbnailProvider", "Could not convert thumbnail to Base64.", ex)
                null
            } catch (ex: ExecutionException) {
                Sentry.captureException(ex)
                Log.e("ThumbnailProvider", "Could not load thumbnail.", ex)
                null
            } catch (ex: InterruptedException) {
                Sentry.captureException(ex)
                Log.e("ThumbnailProvider", "Interrupted while loading thumbnail.", ex)
                null
            } finally {
                // Clearing runs on every path, including after encoding has finished, so Glide can
                // release the target's bitmap.
                Glide.with(context).clear(submit)
            }
        }
    }
}
