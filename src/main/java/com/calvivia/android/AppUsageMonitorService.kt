/*
 * Runs as a foreground service with three loops on one background thread. The first works out
 * which app is in front from usage events and decides whether to cover a restricted app with an
 * overlay. The second fires session and bedtime reminders and starts cooldowns, and the third
 * re-checks the draw-over-apps permission. The state that matters between ticks lives in the
 * "CalviViaPrefs" shared preferences: the unlocked app and its session end, the cooldown start and
 * end, the sleep schedule JSON and the reminder flags, which both loops read and update. onCreate
 * creates the thread and posts the loops, onStartCommand only refreshes the restricted set, and
 * onDestroy removes the loops and stops the thread.
 */
package com.calvivia.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.facebook.react.bridge.Arguments
import kotlin.jvm.JvmStatic

/**
 * Foreground service that polls usage stats for the foreground app and enforces
 * session, cooldown and bedtime restrictions.
 */
class AppUsageMonitorService : Service() {

    /**
     * Created in onCreate and cleared in onDestroy; while handler is null every handler?.post or
     * postDelayed call does nothing.
     */
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    /**
     * Each loop keeps its own Runnable reference so onDestroy can remove exactly the callbacks it
     * posted.
     */
    private var pollRunnable: Runnable? = null
    private var reminderRunnable: Runnable? = null
    private var overlayCheckRunnable: Runnable? = null

    // Internal state in service (cached configuration)
    private var restrictedPackages: Set<String> = emptySet()
    /**
     * Compared on each tick so a package is logged only when it changes, not every 2 seconds.
     */
    private var lastTopPackage: String? = null
    /**
     * Carries the front app from one poll to the next, since the 10-second event window may hold
     * no new event while the same app stays in front; null means the newest relevant event was a
     * move to background.
     */
    private var foregroundPackage: String? = null

    companion object {
        private const val NOTIFICATION_ID = 2201
        private const val NOTIFICATION_CHANNEL_ID = "UsageMonitorChannel"
        private const val NOTIFICATION_CHANNEL_NAME = "Usage Monitor"
        private const val POLL_INTERVAL_MS = 2000L
        /**
         * 300_000 ms is five minutes.
         */
        private const val OVERLAY_CHECK_INTERVAL_MS = 300_000L

        @JvmStatic
        var isServiceRunning = false
    }

    /**
     * Binding is refused, so the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before a notification built on it is posted on Android 8 and
        // later.
        createNotificationChannel()
        val notification = buildForegroundNotification()

        // Start foreground service with specialUse type on Android 14 (SDK 34) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Called in onCreate before any loop is posted, so the service is in the foreground
            // before monitoring starts.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        isServiceRunning = true

        // Start background thread
        handlerThread = HandlerThread("AppUsageMonitorServiceThread").apply {
            // The thread must be started before its looper is read; Handler(looper) makes every
            // posted runnable run on this thread instead of the main thread.
            start()
            handler = Handler(looper)
        }

        // 1. Launch monitor listener loop (every 2s)
        pollRunnable = object : Runnable {
            override fun run() {
                // The try/catch matters because rescheduling comes after it: an exception escaping
                // run() would skip postDelayed and end the loop for good.
                try {
                    logTopForegroundApp()
                } catch (_: Exception) {
                    // Swallow exceptions to keep looping alive
                }
                // Scheduled only after the work finishes, so the period is 2 seconds plus the time
                // the poll took, not a fixed rate.
                handler?.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
        // post rather than postDelayed runs the first poll as soon as the looper is free.
        handler?.post(pollRunnable!!)

        // 2. Launch interval reminder listener loop (every 20s)
        reminderRunnable = object : Runnable {
            override fun run() {
                try {
                    checkRemindersAndCooldown()
                } catch (_: Exception) {
                    // Swallow exceptions
                }
                handler?.postDelayed(this, 20_000L)
            }
        }
        handler?.post(reminderRunnable!!)

        // 3. Launch periodic overlay permission checker (every 5 min)
        overlayCheckRunnable = object : Runnable {
            override fun run() {
                try {
                    // Only a missing permission leads to a call; nothing is posted while it is
                    // granted, and the check repeats every five minutes.
                    if (!android.provider.Settings.canDrawOverlays(this@AppUsageMonitorService)) {
                        NotificationHelper.showOverlayPermissionMissing(applicationContext)
                    }
                } catch (_: Exception) {}
                handler?.postDelayed(this, OVERLAY_CHECK_INTERVAL_MS)
            }
        }
        handler?.post(overlayCheckRunnable!!)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Fetch configuration parameters from shared prefs
        try {
            // onStartCommand runs on the main thread, while the poll loop rereads the same key on
            // the handler thread each tick, so this assignment mainly makes the set current before
            // the first poll.
            val prefs = getSharedPreferences("CalviViaPrefs", Context.MODE_PRIVATE)
            val configured = prefs.getStringSet("restrictedAppPackages", emptySet()) ?: emptySet()
            restrictedPackages = configured
            android.util.Log.d("AppUsageMonitorService", "Restricted packages: $configured")
        } catch (_: Exception) { }
        return START_STICKY // Restart service if process kills
    }

    override fun onDestroy() {
        super.onDestroy()
        isServiceRunning = false
        // Pending callbacks are removed first; quitSafely then discards messages due in the
        // future, and nulling handler turns any later handler?.postDelayed into a no-op.
        pollRunnable?.let { handler?.removeCallbacks(it) }
        reminderRunnable?.let { handler?.removeCallbacks(it) }
        overlayCheckRunnable?.let { handler?.removeCallbacks(it) }
        handlerThread?.quitSafely()
        handler = null
        handlerThread = null
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8; on older versions NotificationCompat ignores the
        // channel id. IMPORTANCE_LOW keeps the persistent notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    private fun buildForegroundNotification(): Notification {
        // setOngoing keeps the notification from being swiped away while the service runs.
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Scroll Break is monitoring apps")
            .setContentText("Monitoring foreground app via Usage Stats")
            .setSmallIcon(R.drawable.ic_notification_rounded)
            .setOngoing(true)
            .build()
    }

    /**
     * Finds the front app, then checks in order: an active unlock session, a session expiring into
     * a cooldown, a running cooldown, bedtime, and otherwise the first-launch prompt. The first
     * case that matches shows its overlay and returns.
     */
    private fun logTopForegroundApp() {
        // Returns without touching foregroundPackage when the usage stats service cannot be
        // obtained.
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return
        val endTime = System.currentTimeMillis()
        // Only events from the last 10 seconds are read. If the foreground app logged no event in
        // that span, the app found on an earlier tick is still taken to be in front.
        val beginTime = endTime - 10_000L // last 10 seconds
        val usageEvents = usm.queryEvents(beginTime, endTime)
        val event = UsageEvents.Event()
        // Starts from the previous tick's answer, so an empty event window keeps it.
        var topPkg: String? = foregroundPackage
        // lastTs starts at 0 so the first matching event wins; with >= an event read later
        // replaces an earlier one that has an equal timestamp.
        var lastTs = 0L
        
        // Read current session and cooldown state
        var unlockedAppId: String? = null
        // Zero means not set for all three times, matching the 0L defaults read below.
        var sessionEndTime = 0L
        var cooldownStartTime = 0L
        var cooldownEndTime = 0L
        
        try {
            val prefs = getSharedPreferences("CalviViaPrefs", Context.MODE_PRIVATE)
            // Reread on each tick so changes written to prefs elsewhere take effect within one
            // poll.
            restrictedPackages = prefs.getStringSet("restrictedAppPackages", emptySet()) ?: emptySet()
            unlockedAppId = prefs.getString("unlockedAppId", null)
            sessionEndTime = prefs.getLong("sessionEndTime", 0L)
            cooldownStartTime = prefs.getLong("cooldownStartTime", 0L)
            cooldownEndTime = prefs.getLong("cooldownEndTime", 0L)
        } catch (_: Exception) {}

        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            // Track the latest foreground event (and, on SDK 29+, background event, after which no
            // app is known to be in front)
            val isForeground = event.eventType == UsageEvents.Event.ACTIVITY_RESUMED || 
                             (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND))
            if (isForeground && event.timeStamp >= lastTs) {
                lastTs = event.timeStamp
                // A background event newer than any resume leaves topPkg null, so no restriction
                // check runs until a new resume arrives.
                topPkg = if (event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) null else event.packageName
            }
        }
        foregroundPackage = topPkg

        // The service's own package is skipped so this app's own screens are never treated as a
        // restricted launch.
        if (topPkg != null && topPkg != packageName) {
            if (topPkg != lastTopPackage) {
                android.util.Log.d("AppUsageMonitorService", "Foreground app: $topPkg")
                lastTopPackage = topPkg
            }
            if (topPkg in restrictedPackages) {
                // The next condition is false only when this exact app is the unlocked one and its
                // session ends in the future; an unlock for another package does not free this
                // one. The expiry branch inside needs sessionEndTime > 0, so an unset time never
                // counts as expired.
                val currentTime = System.currentTimeMillis()
                // If unlocked session is still active, let them through
                if (unlockedAppId != topPkg || sessionEndTime <= currentTime) {
                    // Check if session just expired to start cooldown
                    if (unlockedAppId == topPkg && sessionEndTime > 0L && currentTime >= sessionEndTime && cooldownEndTime <= currentTime) {
                        // Cooldown not in place yet, start it now!
                        val durationMin = getSharedPreferences("CalviViaPrefs", Context.MODE_PRIVATE)
                            .getInt("cooldownDurationMinutes", 5)
                        // Example: cooldownDurationMinutes 5 at currentTime T gives endTime T +
                        // 300_000.
                        val endTime = currentTime + (durationMin * 60_000L)
                        try {
                            val prefs = getSharedPreferences("CalviViaPrefs", Context.MODE_PRIVATE)
                            // Removing unlockedAppId ends the session, so later ticks fail the
                            // session check on the id alone. apply updates the in-memory prefs at
                            // once, and the local copies let the cooldown check below see the new
                            // cooldown on this same tick.
                            prefs.edit()
                                .remove("unlockedAppId")
                                .putLong("cooldownStartTime", currentTime)
                                .putLong("cooldownEndTime", endTime)
                                .apply()
                            cooldownStartTime = currentTime
                            cooldownEndTime = endTime
                            android.util.Log.d("AppUsageMonitorService", "Session expired, cooldown started until $endTime for $topPkg")
                        } catch (_: Exception) {}
                    }

                    // If cooldown is currently active, draw the system alert window
                    if (cooldownStartTime > 0L && currentTime >= cooldownStartTime && cooldownEndTime > currentTime) {
                        val remainingMs = (cooldownEndTime - currentTime).coerceAtLeast(0L)
                        // Rounds up to whole minutes: 61_000 ms left gives (61_000 + 59_999) /
                        // 60_000 = 2, and 1 ms left still gives 1.
                        val remainingMin = ((remainingMs + (60_000L - 1)) / 60_000L).toInt()
                        android.util.Log.d("AppUsageMonitorService", "Cooldown active ($remainingMin min left) for $topPkg")
                        try {
                            OverlayController.showOverlay(applicationContext, "timesUp", topPkg, remainingMin)
                        } catch (_: Exception) {}
                        // Returning here makes a running cooldown take precedence over bedtime and
                        // the launch prompt.
                        return
                    }

                    // Check Bed Time window
                    if (isDuringBedtime(applicationContext)) {
                        val prefs = getSharedPreferences("CalviViaPrefs", Context.MODE_PRIVATE)
                        // Chooses between the two bedtime overlays; checkRemindersAndCooldown
                        // clears this flag after noon each day.
                        val bedtimeUnlockUsed = prefs.getBoolean("bedtimeUnlockUsed", false)
                        if (bedtimeUnlockUsed) {
                            try {
                                OverlayController.showOverlay(applicationContext, "bedtimeLocked", topPkg, 0)
                            } catch (_: Exception) {}
                            return
                        } else {
                            try {
                                OverlayController.showOverlay(applicationContext, "bedtimeInitial", topPkg, 0)
                            } catch (_: Exception) {}
                            return
                        }
                    }

                    // Reached only for a restricted app with no active session for it, no running
                    // cooldown, and outside bedtime.
                    android.util.Log.d("AppUsageMonitorService", "Restricted app detected in foreground: $topPkg")
                    
                    // Notify JS so it can sync status/timers, then draw alert overlay
                    try {
                        // The event and the overlay share one try, so if creating or emitting the
                        // event throws, the overlay is not shown on this tick.
                        val params = Arguments.createMap()
                        params.putString("appId", topPkg)
                        AppMonitorModule.emitEvent("onRestrictedAppLaunched", params)
                        OverlayController.showOverlay(applicationContext, "initialDuration", topPkg, 0)
                    } catch (_: Exception) { }
                }
            }
        }
    }

    /**
     * Gives today's bedtime start and an end six hours later. Returns null when today's entry is
     * missing or disabled, or when the JSON cannot be parsed. Unlike isDuringBedtime, a missing
     * hour here defaults to 23.
     */
    private fun getBedtimeWindow(context: Context): Pair<Long, Long>? {
        try {
            val prefs = context.getSharedPreferences("CalviViaPrefs", Context.MODE_PRIVATE)
            val json = prefs.getString("sleepScheduleJson", "[]") ?: "[]"
            val schedule = org.json.JSONArray(json)
            val cal = java.util.Calendar.getInstance()
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is Sunday and 6 is
            // Saturday; an array shorter than seven entries leaves later days without a bedtime.
            val dayIdx = cal.get(java.util.Calendar.DAY_OF_WEEK) - 1 // 0..6, 0 = Sunday
            if (dayIdx in 0 until schedule.length()) {
                val daySched = schedule.getJSONObject(dayIdx)
                if (daySched.optBoolean("isEnabled", false)) {
                    val hour = daySched.optInt("hour", 23)
                    val minute = daySched.optInt("minute", 0)
                    val calendar = java.util.Calendar.getInstance().apply {
                        set(java.util.Calendar.HOUR_OF_DAY, hour)
                        set(java.util.Calendar.MINUTE, minute)
                        set(java.util.Calendar.SECOND, 0)
                    }
                    val start = calendar.timeInMillis
                    val now = System.currentTimeMillis()
                    // 6 * 3_600_000 ms is six hours, so a 23:00 start ends at 05:00 the next day.
                    val end = start + 6 * 3600_000L
                    return start to end
                }
                return null
            }
        } catch (_: Exception) {}
        return null
    }

    /**
     * True when now lies inside yesterday's or today's enabled six-hour window, both ends
     * included; any parse error gives false.
     */
    private fun isDuringBedtime(context: Context): Boolean {
        try {
            val prefs = context.getSharedPreferences("CalviViaPrefs", Context.MODE_PRIVATE)
            val json = prefs.getString("sleepScheduleJson", "[]") ?: "[]"
            val schedule = org.json.JSONArray(json)
            val now = System.currentTimeMillis()
            
            val calNow = java.util.Calendar.getInstance().apply { timeInMillis = now }
            
            // Check if yesterday's 6-hour bedtime window still covers now
            val calYesterday = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_YEAR, -1) }
            // Example: with Monday set to 23:30, at 02:00 on Tuesday Monday's window runs until
            // 05:30, so this check returns true even if Tuesday has no bedtime.
            val yesterdayDayIdx = calYesterday.get(java.util.Calendar.DAY_OF_WEEK) - 1
            if (yesterdayDayIdx in 0 until schedule.length()) {
                val daySchedYesterday = schedule.getJSONObject(yesterdayDayIdx)
                if (daySchedYesterday.optBoolean("isEnabled")) {
                    // optInt without a default gives 0 for a missing key, so an enabled day with
                    // no hour starts at midnight.
                    val hour = daySchedYesterday.optInt("hour")
                    val minute = daySchedYesterday.optInt("minute")
                    val startYest = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_YEAR, -1) }
                        .apply {
                            set(java.util.Calendar.HOUR_OF_DAY, hour)
                            set(java.util.Calendar.MINUTE, minute)
                            set(java.util.Calendar.SECOND, 0)
                        }
                        .timeInMillis
                    if (startYest <= now && now <= startYest + 6 * 3600_000L) {
                        return true
                    }
                }
            }

            // Check if today's 6-hour bedtime window covers now
            val todayDayIdx = calNow.get(java.util.Calendar.DAY_OF_WEEK) - 1
            if (todayDayIdx in 0 until schedule.length()) {
                val daySchedToday = schedule.getJSONObject(todayDayIdx)
                if (daySchedToday.optBoolean("isEnabled")) {
                    val hour = daySchedToday.optInt("hour")
                    val minute = daySchedToday.optInt("minute")
                    // Today's start uses the current date, so a late window is covered here only
                    // until midnight; the rest is caught by the yesterday check on the following
                    // day.
                    val startToday = java.util.Calendar.getInstance().apply {
                        set(java.util.Calendar.HOUR_OF_DAY, hour)
                        set(java.util.Calendar.MINUTE, minute)
                        set(java.util.Calendar.SECOND, 0)
                    }.timeInMillis
                    if (startToday <= now && now <= startToday + 6 * 3600_000L) {
                        return true
                    }
                }
            }
        } catch (_: Exception) {}
        return false
    }

    /**
     * Runs every 20 seconds and handles the timed rules: restoring strict-mode restrictions,
     * session reminders, bedtime reminders, the daily bedtime-unlock reset, starting a cooldown
     * once a session ends, and showing the cooldown overlay once. Unlike the poll loop it acts
     * whether or not a restricted app is in front.
     */
    private fun checkRemindersAndCooldown() {
        val prefs = getSharedPreferences("CalviViaPrefs", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()

        // 1. Strict Mode check: Auto-Resume Monitoring Initialization if elapsed
        val strictModeRestartTime = prefs.getLong("strictModeRestartTime", 0L)
        // 0 means no strict-mode timer; once the stored time has passed, the saved set becomes the
        // restricted set, and the saved copy and the timer are removed in the same edit.
        if (strictModeRestartTime > 0L && now >= strictModeRestartTime) {
            val savedRestricted = prefs.getStringSet("savedRestrictedAppsBeforeStop", emptySet()) ?: emptySet()
            if (savedRestricted.isNotEmpty()) {
                // Restore restricted apps
                prefs.edit()
                    .putStringSet("restrictedAppPackages", savedRestricted)
                    .remove("strictModeRestartTime")
                    .remove("savedRestrictedAppsBeforeStop")
                    .apply()
                
                // Refresh cache so background checks work instantly
                restrictedPackages = savedRestricted
                android.util.Log.d("AppUsageMonitorService", "Strict Mode: Monitoring restored for $savedRestricted")
            } else {
                // Just cleanup the restart timer if no saved apps
                prefs.edit().remove("strictModeRestartTime").apply()
            }
        }

        val sessionEndTime = prefs.getLong("sessionEndTime", 0L)
        val cooldownStartTime = prefs.getLong("cooldownStartTime", 0L)
        val cooldownEndTime = prefs.getLong("cooldownEndTime", 0L)
        val unlockDurationMinutes = prefs.getInt("unlockDurationMinutes", 0)
        var reminder1Sent = prefs.getBoolean("reminder1Sent", false)
        var reminder3Sent = prefs.getBoolean("reminder3Sent", false)
        var cooldownOverlayShown = prefs.getBoolean("cooldownOverlayShown", false)
        var sessionUsageLogged = prefs.getBoolean("sessionUsageLogged", false)
        val cooldownDurationMin = prefs.getInt("cooldownDurationMinutes", 5)
        // Passed as the package to the cooldown overlay; empty when none is stored.
        val lastUnlockedAppId = prefs.getString("lastUnlockedAppId", "") ?: ""

        // Helper block: xx min left until end of screen time (for session end)
        if (unlockDurationMinutes >= 6 && !reminder3Sent) {
            // Only sessions of 6 minutes or more get the 3-minute reminder; shorter ones get just
            // the 1-minute reminder.
            val reminder3Time = sessionEndTime - 3 * 60_000L
            // Allow a 25-second window around the target time
            if (reminder3Time > now - 25_000L && reminder3Time <= now + 25_000L) {
                NotificationHelper.showSessionReminder3Min(applicationContext)
                prefs.edit().putBoolean("reminder3Sent", true).apply()
            }
        }
        
        // With no session stored sessionEndTime is 0, so the target lies far in the past and
        // neither reminder fires.
        if (!reminder1Sent) {
            val reminder1Time = sessionEndTime - 60_000L
            // Allow a 25-second window around the target time
            if (reminder1Time > now - 25_000L && reminder1Time <= now + 25_000L) {
                NotificationHelper.showSessionReminder1Min(applicationContext)
                prefs.edit().putBoolean("reminder1Sent", true).apply()
            }
        }

        // 1.5 Bed Time Reminder Checks
        try {
            val json = prefs.getString("sleepScheduleJson", "[]") ?: "[]"
            val schedule = org.json.JSONArray(json)
            val calNow = java.util.Calendar.getInstance()
            val todayDayIdx = calNow.get(java.util.Calendar.DAY_OF_WEEK) - 1

            if (todayDayIdx in 0 until schedule.length()) {
                val daySchedToday = schedule.getJSONObject(todayDayIdx)
                if (daySchedToday.optBoolean("isEnabled")) {
                    val hour = daySchedToday.optInt("hour")
                    val minute = daySchedToday.optInt("minute")
                    
                    val startToday = java.util.Calendar.getInstance().apply {
                        set(java.util.Calendar.HOUR_OF_DAY, hour)
                        set(java.util.Calendar.MINUTE, minute)
                        set(java.util.Calendar.SECOND, 0)
                    }.timeInMillis

                    // Reminders are only considered before today's start. Example: bedtime 22:00
                    // and now 21:00:10 gives delta 3_590_000, inside the one-hour range.
                    if (startToday > now) {
                        val delta = startToday - now
                        
                        // 1 hour reminder check (within 30 s of one hour before bedtime)
                        if (delta in (3_570_000L..3_630_000L)) {
                            // The range spans 59.5 to 60.5 minutes before bedtime, 60 s wide, so
                            // the 20 s loop normally lands in it; the flag keyed by day index
                            // stops repeats.
                            val btReminder1hSent = prefs.getBoolean("btReminder1hSent_$todayDayIdx", false)
                            if (!btReminder1hSent) {
                                NotificationHelper.showBedtimeReminder1Hr(applicationContext)
                                prefs.edit().putBoolean("btReminder1hSent_$todayDayIdx", true).apply()
                            }
                        }
                        
                        // 10 mins reminder check (within 30 s of ten minutes before bedtime)
                        if (delta in (570_000L..630_000L)) {
                            // Same scheme for 9.5 to 10.5 minutes before bedtime, with its own
                            // per-day flag.
                            val btReminder10mSent = prefs.getBoolean("btReminder10mSent_$todayDayIdx", false)
                            if (!btReminder10mSent) {
                                NotificationHelper.showBedtimeReminder10Min(applicationContext)
                                prefs.edit().putBoolean("btReminder10mSent_$todayDayIdx", true).apply()
                            }
                        }
                    } else {
                        // Once bedtime has begun, the day's flags are cleared for the next week.
                        prefs.edit().remove("btReminder1hSent_$todayDayIdx").remove("btReminder10mSent_$todayDayIdx").apply()
                    }
                }
            }
        } catch (_: Exception) {}

        // 1.6 Daily reset of bedtimeUnlockUsed once it is past noon
        try {
            val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
            val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
            // Before noon nothing happens. From noon on, the first tick of each date clears
            // bedtimeUnlockUsed and records the date, so later ticks that day skip the write; an
            // unlock used during the night stays used until noon.
            if (hour >= 12) {
                // The formatted date serves only as a per-day key compared with the stored one.
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                val todayDateStr = sdf.format(java.util.Date(now))
                val lastResetDate = prefs.getString("lastBedtimeResetDate", "")
                if (lastResetDate != todayDateStr) {
                    prefs.edit()
                        .putBoolean("bedtimeUnlockUsed", false)
                        .putString("lastBedtimeResetDate", todayDateStr)
                        .apply()
                    android.util.Log.d("AppUsageMonitorService", "Daily bedtime unlock limit reset for $todayDateStr")
                }
            }
        } catch (_: Exception) {}

        // 2. Session End / Cooldown Start check
        if (sessionEndTime > 0L && now >= sessionEndTime) {
            // Session is over. Check if cooldown hasn't been set
            if (cooldownEndTime <= now) {
                // cooldown hasn't been set yet. Start it from the stored cooldown start, or from session end
                val cooldownBase = if (cooldownStartTime > 0L) cooldownStartTime else sessionEndTime
                // Example: a session ended at S with no stored start and 5 minutes configured
                // gives S + 300_000; at now = S + 120_000, remMin is 3 and the overlay shows.
                val newCooldownEnd = cooldownBase + (cooldownDurationMin * 60_000L)
                
                // Clearing unlockedAppId here matches the poll loop, so the expired session cannot
                // let the app through again.
                prefs.edit()
                    .remove("unlockedAppId")
                    .putLong("cooldownStartTime", cooldownBase)
                    .putLong("cooldownEndTime", newCooldownEnd)
                    .putBoolean("cooldownOverlayShown", false)
                    .apply()

                // Attempt to show initial alert as well
                val remMin = (((newCooldownEnd - now).coerceAtLeast(0L) + 59_999L) / 60_000L).toInt()
                // When the recomputed end is already past, as with a cooldownStartTime left from
                // an earlier cooldown, remMin is 0 and no overlay is shown.
                if (remMin in 1..cooldownDurationMin) {
                    OverlayController.showOverlay(applicationContext, "timesUp", lastUnlockedAppId, remMin)
                    prefs.edit().putBoolean("cooldownOverlayShown", true).apply()
                }
                // Returning skips the cooldown check below on this tick, so the overlay just shown
                // is not shown twice.
                return
            }
        }

        // 3. Cooldown check: show the times-up overlay once per cooldown
        if (cooldownStartTime > 0L && now >= cooldownStartTime && cooldownEndTime > now) {
            // Same round-up to whole minutes as in the poll loop.
            val remMin = (((cooldownEndTime - now).coerceAtLeast(0L) + 59_999L) / 60_000L).toInt()
            if (!cooldownOverlayShown && remMin in 1..cooldownDurationMin) {
                OverlayController.showOverlay(applicationContext, "timesUp", lastUnlockedAppId, remMin)
                // Later ticks of this cooldown skip the overlay; the flag goes back to false once
                // cooldownEndTime has passed, ready for the next cooldown.
                prefs.edit().putBoolean("cooldownOverlayShown", true).apply()
            }
        } else if (cooldownEndTime > 0L && now >= cooldownEndTime) {
            // Cooldown is completely over. Reset markers for next session
            prefs.edit()
                .putBoolean("cooldownOverlayShown", false)
                .apply()
        }
    }
}
