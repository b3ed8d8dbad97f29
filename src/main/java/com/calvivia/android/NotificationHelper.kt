/*
 * Posts the app's alert notifications on one high-importance channel that each public method
 * recreates before posting. Every method uses a fixed notification id (1005, 1004, 1006, 2001,
 * 2002, 3001), so repeating a call replaces that kind's earlier notification, while different
 * kinds can show together. Where a tap opens something, the PendingIntent request code equals the
 * notification id, which keeps those intents distinct from one another. The object holds no state,
 * and each call works from the context it is given.
 */
package com.calvivia.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat

object NotificationHelper {

  private const val NOTIFICATION_CHANNEL_ID = "CalviViaChannel"

  /**
   * Creating a channel that already exists does not raise its importance or change its vibration
   * and lights, so edits to those values here don't reach a channel already created on a device.
   * Below API 26 channels don't exist.
   */
  fun ensureUrgentChannel(context: Context) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
          NOTIFICATION_CHANNEL_ID,
          "CalviVia Alerts",
          NotificationManager.IMPORTANCE_HIGH
      ).apply {
          description = "Notifications for session updates"
          enableVibration(true)
          enableLights(true)
      }
      context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
  }

  /**
   * appPackageOrName may be a package name or a display label; resolveAppLabel turns a package
   * name into its label and passes anything else through.
   */
  fun showAppUnlocked(context: Context, appPackageOrName: String, minutes: Int) {
    ensureUrgentChannel(context)
    val appLabel = resolveAppLabel(context, appPackageOrName)
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    val pendingIntent = PendingIntent.getActivity(
        context, 1005, launchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    // For example, label "Notes" and minutes = 5 give "Notes is unlocked for 5 minutes." On API 26
    // and above the sound and vibration come from the channel, so the builder's sound, vibrate and
    // priority values apply only on older versions. setOnlyAlertOnce(false) lets a repost under id
    // 1005 alert again.
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
      .setContentTitle("App unlocked, you can use it now")
      .setContentText("${appLabel} is unlocked for ${minutes} minutes.")
      .setSmallIcon(R.drawable.ic_notification_rounded)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setVibrate(longArrayOf(0L, 500L, 250L, 500L))
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
      .setCategory(NotificationCompat.CATEGORY_EVENT)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOnlyAlertOnce(false)
      .setContentIntent(pendingIntent)
      .build()

    manager.notify(1005, notification)
  }

  fun showSessionReminder1Min(context: Context) {
    ensureUrgentChannel(context)
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // No content intent is set, so tapping opens nothing. Its id 1004 differs from the 3-minute
    // reminder's 1006, so both can be on screen at once.
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
      .setContentTitle("60s until app gets blocked")
      .setContentText("You have 1 minute left in your session.")
      .setSmallIcon(R.drawable.ic_notification_rounded)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setVibrate(longArrayOf(0L, 500L, 250L,500L))
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOnlyAlertOnce(false)
      .build()
    manager.notify(1004, notification)
  }

  fun showSessionReminder3Min(context: Context) {
    ensureUrgentChannel(context)
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
      .setContentTitle("3mins until app gets blocked")
      .setContentText("You have 3 minutes left in your session.")
      .setSmallIcon(R.drawable.ic_notification_rounded)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setVibrate(longArrayOf(0L, 400L, 200L, 400L))
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOnlyAlertOnce(false)
      .build()
    manager.notify(1006, notification)
  }

  fun showBedtimeReminder1Hr(context: Context) {
    ensureUrgentChannel(context)
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    val pendingIntent = PendingIntent.getActivity(
        context, 2001, launchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    // Unlike the session reminders, this one sets no sound, category or visibility, so on older
    // versions its sound comes from DEFAULT_ALL and it uses the default visibility.
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
      .setContentTitle("Bed time in an hour")
      .setContentText("Tap here to modify")
      .setSmallIcon(R.drawable.ic_notification_rounded)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setVibrate(longArrayOf(0L, 300L, 200L, 300L))
      .setContentIntent(pendingIntent)
      .build()
    manager.notify(2001, notification)
  }

  fun showBedtimeReminder10Min(context: Context) {
    ensureUrgentChannel(context)
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Neither a content intent nor a sound is set; DEFAULT_ALL supplies the sound below API 26.
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
      .setContentTitle("Wrap it up champ!")
      .setContentText("You've worked hard enough. Time to call it a day.")
      .setSmallIcon(R.drawable.ic_notification_rounded)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setVibrate(longArrayOf(0L, 500L, 250L, 500L))
      .build()
    manager.notify(2002, notification)
  }

  fun showOverlayPermissionMissing(context: Context) {
    ensureUrgentChannel(context)
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The package: URI opens this app's own entry in the overlay-permission settings.
    val intent = Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    val pendingIntent = PendingIntent.getActivity(
        context, 3001, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    // setOnlyAlertOnce(true) keeps a repost under id 3001 silent while the earlier one is still
    // showing, so repeated calls don't alert each time.
    val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
      .setContentTitle("Overlay permission missing!")
      .setContentText("Scroll Break can't save you from doomscrolling unless you enable this.")
      .setSmallIcon(R.drawable.ic_notification_rounded)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setVibrate(longArrayOf(0L, 500L, 250L, 500L))
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
      .setCategory(NotificationCompat.CATEGORY_ERROR)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOnlyAlertOnce(true)
      .setContentIntent(pendingIntent)
      .build()
    manager.notify(3001, notification)
  }

  /**
   * getApplicationInfo throws when the string isn't an installed package name visible to this app,
   * and the catch then returns the input unchanged, so a display name passed in comes back as it
   * is.
   */
  private fun resolveAppLabel(context: Context, packageOrName: String): String {
    return try {
      val pm = context.packageManager
      val info = pm.getApplicationInfo(packageOrName, 0)
      pm.getApplicationLabel(info).toString()
    } catch (e: Exception) {
      packageOrName
    }
  }
}
