/*
 * Runs as a WorkManager job. It fetches the update info, blocks on it for up to 30 seconds on the
 * worker's background thread, and posts a notification only when an update is available; every
 * path returns success. The companion field lets a caller swap in its own update manager before
 * the work runs.
 */
package com.calvivia.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.TimeUnit

/**
 * Asks the store whether a newer version is available and, when one is, posts a notification that
 * opens the app's store page.
 */
class UpdateCheckWorker(
    private val appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {

    companion object {
        private const val CHANNEL_ID = "UpdateCheckChannel"
        private const val CHANNEL_NAME = "Updates"
        /**
         * Used as both the PendingIntent request code and the notification id, so a later check
         * replaces its earlier notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 4001

        /**
         * The store's manager is used when this is null; tests hand in a FakeAppUpdateManager.
         */
        @JvmStatic
        var appUpdateManager: AppUpdateManager? = null
    }

    override fun doWork(): Result {
        return try {
            val manager = appUpdateManager ?: AppUpdateManagerFactory.create(appContext)
            // A timeout or a failed task throws here and lands in the catch below.
            val info = Tasks.await(manager.appUpdateInfo, 30, TimeUnit.SECONDS)
            // Any other availability, such as an update already in progress, posts nothing.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                showUpdateNotification()
            }
            Result.success()
        } catch (e: Exception) {
            // A failed check posts nothing and still reports success, so WorkManager does not
            // retry before the next period.
            Result.success()
        }
    }

    private fun showUpdateNotification() {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating a channel again with an existing id does not
        // add a second one, so each run may call this.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${appContext.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_UPDATE_CURRENT refreshes a pending intent already held under the same request code;
        // FLAG_IMMUTABLE is required on newer Android versions.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            NOTIFICATION_ID,
            storeIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setContentTitle("A new version of Scroll Break is ready")
            .setContentText("Tap here to update from the store")
            .setSmallIcon(R.drawable.ic_notification_rounded)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
