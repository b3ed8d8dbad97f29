/*
 * Posts a reminder when the set of restricted apps in shared preferences has stayed empty for 15
 * minutes. The only state kept between runs is one timestamp. The first run that sees the set
 * empty writes it, later runs compare against it, each reminder rewrites it, and it is removed
 * once the set has entries again. With the 15-minute schedule from MainApplication, a reminder can
 * come no earlier than the second empty run, and at most one is posted per 15 minutes while the
 * set stays empty.
 */
package com.calvivia.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

class NoRestrictionsReminderWorker(
    private val appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {

    companion object {
        private const val PREFS_NAME = "CalviViaPrefs"
        private const val KEY_RESTRICTED_APPS = "restrictedAppPackages"
        private const val KEY_NO_RESTRICTED_SINCE = "noRestrictedAppsSince"
        private const val CHANNEL_ID = "NoRestrictionsReminderChannel"
        private const val CHANNEL_NAME = "Reminders"
        private const val NOTIFICATION_ID = 3002
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        private const val FIFTEEN_MINUTES_MS = 15L * 60 * 1000
    }

    override fun doWork(): Result {
        return try {
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing set reads as empty, so it counts as nothing being restricted.
            val restricted = prefs.getStringSet(KEY_RESTRICTED_APPS, emptySet()) ?: emptySet()
            if (restricted.isEmpty()) {
                // 0 marks that no timer is running, and it is also what getLong returns when the
                // key is absent.
                val since = prefs.getLong(KEY_NO_RESTRICTED_SINCE, 0L)
                val now = System.currentTimeMillis()

                if (since == 0L) {
                    // First time we detect zero restricted apps; start timer
                    prefs.edit().putLong(KEY_NO_RESTRICTED_SINCE, now).apply()
                } else {
                    // For example, since = 1,000,000 and now = 1,900,000 give elapsed = 900,000,
                    // which meets the threshold. If the clock moves back, elapsed can be negative
                    // and nothing is posted.
                    val elapsed = now - since
                    if (elapsed >= FIFTEEN_MINUTES_MS) {
                        // Send one notification, then reset the timer so we only notify once per inactivity window
                        createChannelIfNeeded()
                        showReminderNotification()
                        prefs.edit().putLong(KEY_NO_RESTRICTED_SINCE, now).apply()
                    }
                }
            } else {
                // Restrictions active again; clear timer so next time we wait full 15 minutes
                if (prefs.getLong(KEY_NO_RESTRICTED_SINCE, 0L) != 0L) {
                    prefs.edit().remove(KEY_NO_RESTRICTED_SINCE).apply()
                }
            }

            Result.success()
        } catch (e: Exception) {
            // Errors also count as success, so WorkManager does not retry, and the next periodic
            // run tries again.
            Result.success()
        }
    }

    private fun createChannelIfNeeded() {
        // Creating an existing channel again does not change its importance. Below API 26 channels
        // don't exist and none is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        }
    }

    private fun showReminderNotification() {
        val launchIntent: Intent? = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the launch
        // activity. FLAG_IMMUTABLE is required when targeting API 31 or above.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setContentTitle("You lowered your shield!\uD83D\uDEE1\uFE0F")
            .setContentText("No apps are restricted. Tap here to limit them now")
            .setSmallIcon(R.drawable.ic_notification_rounded)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id replaces an earlier reminder instead of stacking. It differs from the 3001
        // of NotificationHelper's overlay-permission alert, so neither replaces the other.
        manager.notify(NOTIFICATION_ID, notification)
    }
}
