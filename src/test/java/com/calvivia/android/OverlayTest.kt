/*
 * Drives the overlay through OverlayController and reads its views, texts and buttons from the
 * shadow WindowManager. Each test starts from startApp, which removes any overlay an earlier test
 * left up. Tests move the shadow clock with advance so that delayed steps run on the main looper,
 * then check the prefs and notifications each user step leaves.
 */
package com.calvivia.android

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class OverlayTest {
    private lateinit var app: Application
    private val game = "com.example.game"

    @Before
    fun setUp() {
        app = startApp()
    }

    /**
     * Shows the first overlay screen and runs the main looper, because its views appear only then;
     * later steps assume the "Wait!" screen is up.
     */
    private fun showWait() {
        OverlayController.showOverlay(app, "initialDuration", game, 0)
        idleMain()
        assertTrue(overlayTexts().contains("Wait!"))
    }

    @Test
    fun hideRightAfterShowRemovesTheWindow() {
        // Hide is called before the looper runs, so the show still pending must leave no window
        // once both are idled.
        OverlayController.showOverlay(app, "initialDuration", game, 0)
        OverlayController.hideOverlay(app)
        idleMain()
        assertTrue(overlayViews().isEmpty())
    }

    @Test
    fun yesThenDurationUnlocksTheAppAndRecordsTheSession() {
        // Seeds unparseable daily JSON and a total of 7: choosing 20 minutes must give a fresh
        // one-entry map and a total of 7 + 20 = 27.
        prefs().edit().putString("analytics_dailyUsage", "not json").putInt("analytics_totalUsageToday", 7).commit()
        showWait()
        assertFalse(overlayButton("Yes").isEnabled)
        // Yes stays disabled until three seconds of clock have passed.
        advance(Duration.ofSeconds(3))
        assertTrue(overlayButton("Yes").isEnabled)
        clickOverlayButton("Yes")
        assertTrue(overlayTexts().contains("You opened $game!"))

        val before = System.currentTimeMillis()
        clickOverlayButton("20 min")
        assertTrue(overlayViews().isEmpty())
        assertEquals(game, prefs().getString("unlockedAppId", null))
        assertEquals(20, prefs().getInt("unlockDurationMinutes", 0))
        val end = prefs().getLong("sessionEndTime", 0L)
        // The end time is read after before is taken, so it lies between 20 minutes and 20 minutes
        // plus one second past it.
        assertTrue(end - before in 20 * 60_000L..20 * 60_000L + 1000)
        assertEquals(end, prefs().getLong("cooldownStartTime", 0L))
        // The cooldown begins where the session ends and lasts five minutes.
        assertEquals(end + 5 * 60_000L, prefs().getLong("cooldownEndTime", 0L))
        assertEquals(1, prefs().getInt("analytics_unlockCount", 0))
        assertTrue(prefs().getInt("analytics_timeSavedToday", 0) in listOf(9, 10, 11, 12, 23))
        assertEquals(27, prefs().getInt("analytics_totalUsageToday", 0))
        val daily = JSONObject(prefs().getString("analytics_dailyUsage", "{}")!!)
        assertEquals(1, daily.length())
        assertEquals(20, daily.getInt(daily.keys().next()))
        assertEquals(listOf("App unlocked, you can use it now"), titles())
    }

    @Test
    fun noAndHomeButtonsGoHomeAndHide() {
        showWait()
        advance(Duration.ofSeconds(3))
        clickOverlayButton("No")
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(overlayViews().isEmpty())
        assertFalse(prefs().contains("unlockedAppId"))
    }

    @Test
    fun onlyOneOverlayAtATime() {
        showWait()
        // A second show while an overlay is up is ignored: one window stays, and it is still the
        // Wait screen.
        OverlayController.showOverlay(app, "timesUp", game, 3)
        idleMain()
        assertEquals(1, overlayViews().size)
        assertFalse(overlayTexts().contains("Time's Up!"))
    }

    @Test
    fun watchdogHidesTheOverlayOnceAnotherAppIsInFront() {
        val usm = app.getSystemService(UsageStatsManager::class.java)
        showWait()
        // Events are stamped 100 ms in the past so they fall within what the watchdog reads; with
        // the game itself in front, the overlay stays.
        shadowOf(usm).addEvent(game, System.currentTimeMillis() - 100, UsageEvents.Event.ACTIVITY_RESUMED)
        advance(Duration.ofSeconds(1))
        assertEquals(1, overlayViews().size)
        // Once another package has resumed, one more second of clock lets the watchdog remove the
        // overlay.
        shadowOf(usm).addEvent("com.example.maps", System.currentTimeMillis() - 100, UsageEvents.Event.ACTIVITY_RESUMED)
        advance(Duration.ofSeconds(1))
        assertTrue(overlayViews().isEmpty())
    }
}
