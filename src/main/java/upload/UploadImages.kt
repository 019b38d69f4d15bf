package upload

import android.Manifest
import android.graphics.Matrix
import android.os.Build

object ExifRotation {
    /**
     * The matrix that turns and flips an image of EXIF orientation 1 to 8 upright; identity for
     * any other value.
     */
    @JvmStatic
    fun getRotationMatrix(orientation: Int): Matrix = Matrix().apply {
        when (orientation) {
            2 -> setScale(-1f, 1f)
            3 -> setRotate(180f)
            4 -> setScale(1f, -1f)
            5 -> { setRotate(90f); postScale(-1f, 1f) }
            6 -> setRotate(90f)
            7 -> { setRotate(-90f); postScale(-1f, 1f) }
            8 -> setRotate(-90f)
        }
    }
}

object UploadNotificationPermission {
    /**
     * POST_NOTIFICATIONS is a runtime permission from API 33.
     */
    fun requiredPermissions(sdk: Int): List<String> =
        if (sdk >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
}
