/*
 * Tests the foreground monitor service under Robolectric. The app in front is faked with usage
 * events in the shadow UsageStatsManager; sessions, cooldowns, bedtime and strict mode are set
 * through preferences. Time moves by advancing the service's own looper and by swapping the
 * default time zone. Effects are read from overlay texts, notification titles and preference
 * writes. setUp restricts one package and grants the overlay permission, and the time zone is put
 * back after each test.
 */
package com.calvivia.android

import android.app.Application
import android.app.Notification
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class MonitorServiceTest {
    private lateinit var app: Application
    private val game = "com.example.game"
    /**
     * Read when the test instance is built, before any setLocalTime, so restoreTimeZone brings
     * back the original zone.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        app = startApp()
        ShadowSettings.setCanDrawOverlays(true)
        prefs().edit().putStringSet("restrictedAppPackages", setOf(game)).commit()
    }

    private fun usageStats() = shadowOf(app.getSystemService(UsageStatsManager::class.java))

    private fun bringToFront(pkg: String) {
        // Adds a resume event one second in the past; across calls, the newest such event decides
        // which app is in front.
        usageStats().addEvent(pkg, System.currentTimeMillis() - 1000, UsageEvents.Event.ACTIVITY_RESUMED)
    }

    /** Starts the service as Android does and runs its first poll and checks. */
    private fun startService(): Looper {
        // The service polls on its own looper thread, looked up by name. Idling that looper runs
        // the first poll, and idling the main looper runs the overlay work that poll posted.
        val controller = Robolectric.buildService(AppUsageMonitorService::class.java).create().startCommand(0, 1)
        val looper = looperOf("AppUsageMonitorServiceThread")
        shadowOf(looper).idle()
        idleMain()
        assertEquals("Scroll Break is monitoring apps",
            shadowOf(controller.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        return looper
    }

    @Test
    fun restrictedAppInFrontShowsWaitOverlayButOwnAndOtherAppsDoNot() {
        // The app's own package is newest in front and maps is not restricted, so no overlay
        // appears.
        bringToFront("com.example.maps")
        bringToFront(app.packageName)
        val looper = startService()
        assertTrue(overlayViews().isEmpty())

        // Three seconds on, the game's event is the newest, and the next poll shows the wait
        // overlay for it.
        advance(Duration.ofSeconds(3), looper)
        bringToFront(game)
        advance(Duration.ofSeconds(2), looper)
        assertTrue(overlayTexts().contains("Wait!"))
        assertTrue(overlayTexts().contains("Is using $game the most important thing for you right now?"))
    }

    /** The app reads the wall clock: a session that ends in the given time, as the unlock writes it. */
    private fun sessionEndsIn(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // The cooldown starts at session end and lasts five minutes.
        prefs().edit().putLong("sessionEndTime", end).putLong("cooldownStartTime", end)
            .putLong("cooldownEndTime", end + 5 * 60_000L).commit()
    }

    @Test
    fun appStaysInFrontWithoutNewEventsUntilItIsPaused() {
        prefs().edit().putString("unlockedAppId", game).putBoolean("cooldownOverlayShown", true).commit()
        sessionEndsIn(3600_000L)
        bringToFront(game)
        val looper = startService()
        assertTrue(overlayViews().isEmpty())

        // Eleven seconds on, with no newer event, the session ends while the app is still in front.
        usageStats().simulateTimeChange(-11_000L)
        sessionEndsIn(-1000L)
        advance(Duration.ofSeconds(2), looper)
        assertTrue(overlayTexts().contains("Time's Up!"))

        // The screen goes off: the paused app is no longer in front.
        OverlayController.hideOverlay(app)
        // A pause newer than the resume means the game is no longer in front, so the hidden
        // overlay is not shown again.
        usageStats().addEvent(game, System.currentTimeMillis() - 500, UsageEvents.Event.ACTIVITY_PAUSED)
        advance(Duration.ofSeconds(2), looper)
        assertTrue(overlayViews().isEmpty())
    }

    @Test
    fun sessionEndingWhileInTheAppShowsTimesUpAtOnce() {
        // The session ended a second ago and no cooldown keys are stored; the service still shows
        // Time's Up with a five-minute cooldown.
        prefs().edit().putString("unlockedAppId", game).putLong("sessionEndTime", System.currentTimeMillis() - 1000L).commit()
        bringToFront(game)
        startService()
        assertTrue(overlayTexts().contains("Time's Up!"))
        assertTrue(overlayTexts().contains("Cooldown: 5 minute(s) left"))
    }

    @Test
    fun sessionRemindersThenTimesUpOnceAtSessionEnd() {
        prefs().edit().putString("unlockedAppId", game).putString("lastUnlockedAppId", game)
            .putInt("unlockDurationMinutes", 10).commit()
        sessionEndsIn(3 * 60_000L)
        val looper = startService()
        // Three minutes left at the first poll gives only the three-minute reminder.
        assertEquals(listOf("3mins until app gets blocked"), titles())

        sessionEndsIn(60_000L)
        advance(Duration.ofSeconds(20), looper)
        assertEquals(setOf("3mins until app gets blocked", "60s until app gets blocked"), titles().toSet())
        advance(Duration.ofSeconds(20), looper)
        // Twenty seconds later nothing new appears: each reminder is posted once, and none of them
        // ends in an overlay.
        assertEquals(2, titles().size)
        assertTrue(overlayViews().isEmpty())

        sessionEndsIn(-1000L)
        // At session end Time's Up appears, and cooldownOverlayShown records that it was shown.
        advance(Duration.ofSeconds(20), looper)
        assertTrue(overlayTexts().contains("Time's Up!"))
        assertTrue(overlayTexts().contains("Cooldown: 5 minute(s) left"))
        assertTrue(prefs().getBoolean("cooldownOverlayShown", false))
    }

    @Test
    fun expiredSessionWithoutCooldownStartsOneFromSessionEnd() {
        val now = System.currentTimeMillis()
        prefs().edit()
            .putString("unlockedAppId", game).putString("lastUnlockedAppId", game)
            .putLong("sessionEndTime", now - 60_000L)
            .putInt("cooldownDurationMinutes", 3)
            .commit()
        startService()
        assertFalse(prefs().contains("unlockedAppId"))
        // The cooldown runs from session end: now − 60 s plus 3 minutes ends at now + 120 s, shown
        // as 2 minutes left. The unlock is cleared.
        assertEquals(now - 60_000L, prefs().getLong("cooldownStartTime", 0L))
        assertEquals(now + 2 * 60_000L, prefs().getLong("cooldownEndTime", 0L))
        assertTrue(overlayTexts().contains("Cooldown: 2 minute(s) left"))
    }

    @Test
    fun restrictedAppDuringCooldownShowsTimesUpWithMinutesRoundedUp() {
        val now = System.currentTimeMillis()
        prefs().edit()
            .putBoolean("cooldownOverlayShown", true)
            .putLong("sessionEndTime", now - 60_000L)
            .putLong("cooldownStartTime", now - 60_000L)
            .putLong("cooldownEndTime", now + 61_000L)
            .commit()
        bringToFront(game)
        startService()
        // 61 s left rounds up to 2 minutes.
        assertTrue(overlayTexts().contains("Cooldown: 2 minute(s) left"))
    }

    private fun scheduleBedtime(dayOffset: Int, hour: Int, minute: Int) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Minus one gives indices 0 to 6,
        // and only that day's entry is enabled.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dayOffset) }.get(Calendar.DAY_OF_WEEK) - 1
        val schedule = JSONArray()
        for (i in 0 until 7) {
            schedule.put(JSONObject().put("isEnabled", i == day).put("hour", hour).put("minute", minute))
        }
        prefs().edit().putString("sleepScheduleJson", schedule.toString()).commit()
    }

    /** The app reads the wall clock: a time zone is chosen in which it is now the given time of day. */
    private fun setLocalTime(hour: Int, minute: Int) {
        val day = 24 * 3600_000L
        // Picks the offset in [−12 h, 12 h) that puts now at the wanted time of day. For example,
        // if it is 10:00 UTC and 02:00 is wanted, (2 h − 10 h + 12 h) mod 24 h = 4 h, and minus 12
        // h gives −8 h.
        val offset = Math.floorMod((hour * 60 + minute) * 60_000L - System.currentTimeMillis() + day / 2, day) - day / 2
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Test"))
    }

    @After
    fun restoreTimeZone() = TimeZone.setDefault(zone)

    @Test
    fun bedtimeFromYesterdayOffersOneUnlockThenLocks() {
        setLocalTime(2, 0)
        // At 02:00, yesterday's 22:30 bedtime is still running.
        scheduleBedtime(-1, 22, 30)
        bringToFront(game)
        val looper = startService()
        assertTrue(overlayTexts().contains("Careful! You get only 1 unlock until bed time is over."))
        clickOverlayButton("10 min")
        assertTrue(prefs().getBoolean("bedtimeUnlockUsed", false))
        assertEquals(game, prefs().getString("unlockedAppId", null))

        // With the unlock gone and the one bedtime unlock already used, the game is now locked.
        prefs().edit().remove("unlockedAppId").commit()
        bringToFront(game)
        advance(Duration.ofSeconds(2), looper)
        assertTrue(overlayTexts().contains("Bedtime Mode Active"))
    }

    @Test
    fun bedtimeWindowEndsAfterSixHours() {
        // 04:31 is six hours and one minute after 22:30, so bedtime is over and the usual wait
        // overlay shows.
        setLocalTime(4, 31)
        scheduleBedtime(-1, 22, 30)
        bringToFront(game)
        startService()
        assertTrue(overlayTexts().contains("Wait!"))
    }

    @Test
    fun bedtimeRemindersOneHourAndTenMinutesBeforeEveryWeek() {
        // The time of day stays put, so the day of the week does too; the schedule moves instead.
        setLocalTime(20, 0)
        scheduleBedtime(0, 21, 0)
        val looper = startService()
        assertEquals(listOf("Bed time in an hour"), titles())
        // Moving bedtime to 20:10 puts it ten minutes ahead, which brings the second reminder.
        scheduleBedtime(0, 20, 10)
        advance(Duration.ofSeconds(20), looper)
        assertEquals(listOf("Bed time in an hour", "Wrap it up champ!"), titles())

        // Bedtime begins, and a week later the same day's reminder comes again.
        scheduleBedtime(0, 19, 0)
        advance(Duration.ofSeconds(20), looper)
        // Cleared so that only reminders posted afterwards are listed.
        app.getSystemService(android.app.NotificationManager::class.java)!!.cancelAll()
        scheduleBedtime(0, 21, 0)
        advance(Duration.ofSeconds(20), looper)
        assertEquals(listOf("Bed time in an hour"), titles())
    }

    @Test
    fun bedtimeUnlockIsResetOnceADayAfterNoon() {
        setLocalTime(11, 0)
        prefs().edit().putBoolean("bedtimeUnlockUsed", true).commit()
        val looper = startService()
        // At 11:00 the used unlock is kept.
        assertTrue(prefs().getBoolean("bedtimeUnlockUsed", false))
        setLocalTime(12, 0)
        advance(Duration.ofSeconds(20), looper)
        // At 12:00 the flag is reset.
        assertFalse(prefs().getBoolean("bedtimeUnlockUsed", true))
    }

    @Test
    fun strictModeRestoresSavedAppsAtRestartTime() {
        prefs().edit()
            .putStringSet("restrictedAppPackages", emptySet())
            .putStringSet("savedRestrictedAppsBeforeStop", setOf(game))
            .putLong("strictModeRestartTime", System.currentTimeMillis() + 60_000L)
            .commit()
        val looper = startService()
        // Before the restart time, the restricted list stays empty.
        assertTrue(prefs().getStringSet("restrictedAppPackages", null)!!.isEmpty())
        prefs().edit().putLong("strictModeRestartTime", System.currentTimeMillis() - 1000L).commit()
        advance(Duration.ofSeconds(20), looper)
        // Once the restart time passes, the saved set is restored and both strict-mode keys are
        // removed.
        assertEquals(setOf(game), prefs().getStringSet("restrictedAppPackages", null))
        assertFalse(prefs().contains("strictModeRestartTime"))
        assertFalse(prefs().contains("savedRestrictedAppsBeforeStop"))
    }

    @Test
    fun missingOverlayPermissionIsNotifiedAndRecheckedEveryFiveMinutes() {
        ShadowSettings.setCanDrawOverlays(false)
        val looper = startService()
        assertEquals(listOf("Overlay permission missing!"), titles())
        // The notification opens the system screen for granting the overlay permission.
        val intent = shadowOf(notifications().single().contentIntent).savedIntent
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        app.getSystemService(android.app.NotificationManager::class.java)!!.cancelAll()
        // After five minutes the missing permission is found again and notified anew.
        advance(Duration.ofMinutes(5), looper)
        assertEquals(listOf("Overlay permission missing!"), titles())
    }
}
