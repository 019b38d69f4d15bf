/*
 * Builds the ongoing, low-priority notification for the metadata scanner from translated strings.
 * One instance per process is kept, created from the first context passed. Each build call first
 * creates or updates the channel with the translated name, then sets title and text on the shared
 * builder.
 */
package at.zenbetec.designer.media.scanner

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import at.zenbetec.designer.R
import vicinity.TranslationStrings

class ScanNotificationHelper private constructor(context: Context) {
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * The channel id here must match the one used in createChannel, or the notification would post
     * to a channel that does not exist.
     */
    private val builder = NotificationCompat.Builder(context, "metadata-scanner")
        .setOngoing(true)
        .setAutoCancel(false)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setSmallIcon(R.drawable.resource_scan_notification_icon)

    companion object {
        @Volatile
        private var instance: ScanNotificationHelper? = null

        fun getOrCreate(context: Context): ScanNotificationHelper {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside stops two threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: ScanNotificationHelper(context).also { instance = it }
            }
        }
    }

    private fun createChannel(channelName: String) {
        val channel = NotificationChannel(
            "metadata-scanner",
            channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        // Calling this again with the same id only updates the channel's name, so repeated builds
        // are harmless.
        notificationManager.createNotificationChannel(channel)
    }

    fun buildNotification(translations: TranslationStrings): Notification {
        this.createChannel(translations.channelName())
        // The builder is shared, so each call overwrites the previous title and text before
        // building.
        this.builder.setContentTitle(translations.title())
        this.builder.setContentText(translations.message())
        return this.builder.build()
    }
}
