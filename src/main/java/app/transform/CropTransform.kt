/*
 * Crops a region, given in original-image coordinates, out of a bitmap that Glide has decoded,
 * possibly at another size. transform scales the crop rectangle onto the decoded bitmap per axis
 * and clamps it to the bitmap. It then picks an output size and draws that region into a bitmap
 * taken from Glide's pool, using a shared filtering paint. equals, hashCode and updateDiskCacheKey
 * identify the transform to Glide's caches.
 */
package app.transform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import app.thumbnail.Point
import app.thumbnail.Rectangle
import app.thumbnail.ScaleFactor
import app.thumbnail.Size
import app.thumbnail.clampToBounds
import app.thumbnail.of
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.roundToInt

class CropTransform(
    private val imageDimensions: Size,
    private val cropRectangle: Rectangle
) : BitmapTransformation() {

    /**
     * Gives the per-axis ratio of to over from; for example, 4000x3000 to 1000x750 gives 0.25 on
     * both axes.
     */
    private fun scaleFactor(from: Size, to: Size): ScaleFactor {
        val widthFactor = to.width.toDouble() / from.width.toDouble()
        val heightFactor = to.height.toDouble() / from.height.toDouble()
        return ScaleFactor(widthFactor, heightFactor)
    }

    /**
     * True if either side is larger, so 200x600 exceeds a 300x400 limit.
     */
    private fun exceeds(size: Size, limit:Size): Boolean {
        return size.width > limit.width || size.height > limit.height
    }

    /**
     * Rounds each scaled corner to the nearest pixel; for example, x=1000 at factor 0.25 becomes
     * 250.
     */
    private fun scaleRectangle(rectangle: Rectangle, scale: ScaleFactor): Rectangle {
        val topLeft = Point(
            (rectangle.topLeft.x * scale.width).roundToInt(),
            (rectangle.topLeft.y * scale.height).roundToInt(),
        )
        val bottomRight = Point(
            (rectangle.bottomRight.x * scale.width).roundToInt(),
            (rectangle.bottomRight.y * scale.height).roundToInt(),
        )
        return Rectangle(topLeft, bottomRight)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(idBytes)
        // Adds 16 bytes, which are four 4-byte ints for the crop's x, y, width and height.
        messageDigest.update(
            ByteBuffer.allocate(16).putInt(cropRectangle.topLeft.x).putInt(cropRectangle.topLeft.y)
                .putInt(cropRectangle.width).putInt(cropRectangle.height).array()
        )
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outputWidth: Int,
        outputHeight: Int,
    ): Bitmap {
        val imageSize = of(toTransform.width, toTransform.height)
        // The crop rectangle refers to the original image dimensions; map it onto the decoded bitmap
        val transformScale = scaleFactor(imageDimensions, imageSize)
        // Clamping keeps the source rect within the bitmap after rounding.
        val transform = scaleRectangle(cropRectangle, transformScale).clampToBounds(imageSize)
        val desiredOutputSize = of(outputWidth, outputHeight)
        // Falls back to the crop's size when the request is larger on either side; for example,
        // 500x500 against a 300x400 crop gives 300x400. Otherwise the requested size is used, even
        // if its aspect ratio differs from the crop's.
        val minimalOutputSize = if (exceeds(desiredOutputSize, transform)) {
            transform
        } else {
            desiredOutputSize
        }
        val sourceRect = Rect(transform.topLeft.x, transform.topLeft.y,
            transform.bottomRight.x, transform.bottomRight.y)
        val destinationRect = Rect(0, 0, minimalOutputSize.width, minimalOutputSize.height)
        // Pool get returns a cleared bitmap, while getDirty may keep old pixels, so getDirty is
        // used only when the source has no alpha.
        val result = if (toTransform.hasAlpha()) {
            pool.get(minimalOutputSize.width, minimalOutputSize.height, toTransform.config ?: Bitmap.Config.ARGB_8888)
        } else {
            pool.getDirty(minimalOutputSize.width, minimalOutputSize.height, toTransform.config ?: Bitmap.Config.ARGB_8888)
        }
        result.setHasAlpha(toTransform.hasAlpha())
        val canvas = Canvas(result)
        canvas.drawBitmap(toTransform, sourceRect, destinationRect, paint)
        canvas.setBitmap(null)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CropTransform) return false
        if (imageDimensions != other.imageDimensions) return false
        if (cropRectangle != other.cropRectangle) return false
        return true
    }

    /**
     * Combines the same two fields that equals compares, so equal transforms hash alike.
     */
    override fun hashCode(): Int {
        var result = -1442997236 + imageDimensions.hashCode()
        result = 31 * result + cropRectangle.hashCode()
        return result
    }

    companion object {
        private val idBytes = "com.example.designer.plugin.thumbnail.glide.CropTransform".toByteArray(Charsets.UTF_8)
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    }
}
