/*
 * Tests the reels accessibility service under Robolectric by feeding it synthetic accessibility
 * events and checking what a user would see: the reel counter, other overlays, counters in
 * preferences, BACK actions recorded by the service's shadow, and started activities. setUp builds
 * and connects a fresh service with an empty active window. Each send then idles the main looper,
 * so posted overlay work has run before the asserts. Tests advance the clock wherever the service
 * delays its BACK action.
 */
package com.calvivia.android

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.view.accessibility.AccessibilityEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = [NodeSearchShadow::class])
class AccessibilityTest {
    private lateinit var app: Application
    private lateinit var service: ReelsBlockerAccessibilityService
    private val youtube = "com.google.android.youtube"
    private val instagram = "com.instagram.android"
    private val reelWatch = "com.google.android.apps.youtube.app.extensions.reel.watch.activity.ReelWatchActivity"
    /**
     * Uses the same yyyy-MM-dd form the service is expected to write to lastScrollResetDate and to
     * use as the key in analytics_dailyScrolls.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    @Before
    fun setUp() {
        app = startApp()
        // create runs only onCreate; onServiceConnected is protected, hence the reflection below.
        service = Robolectric.buildService(ReelsBlockerAccessibilityService::class.java).create().get()
        // The system connects the service once the user enables it.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        shadowOf(service).setRootInActiveWindow(node())
    }

    private fun send(type: Int, pkg: String, className: String? = null, description: String? = null,
                     source: android.view.accessibility.AccessibilityNodeInfo? = null) {
        // Only package, class and description are set; the other fields keep the defaults of a
        // freshly obtained event.
        val event = AccessibilityEvent.obtain(type).apply {
            packageName = pkg
            this.className = className
            contentDescription = description
        }
        source?.let { shadowOf(event).setSourceNode(it) }
        service.onAccessibilityEvent(event)
        idleMain()
    }

    private fun enterShorts() {
        shadowOf(service).setRootInActiveWindow(node().apply { packageName = youtube })
        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, youtube, reelWatch)
        send(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, youtube)
    }

    /**
     * Counts only BACK among the global actions recorded on this service since setUp.
     */
    private fun backs() = shadowOf(service).globalActionsPerformed.count { it == AccessibilityService.GLOBAL_ACTION_BACK }

    @Test
    fun shortsCounterShowsTodaysCountCountsScrollsAndHidesOnLeaving() {
        // Dated today, so the stored 4 is kept rather than reset, and one scroll gives 5.
        prefs().edit().putInt("analytics_totalScrollsToday", 4).putString("lastScrollResetDate", today).commit()
        enterShorts()
        assertTrue(ReelCounterOverlay.isShowing())
        assertTrue(overlayTexts().contains("\uD83C\uDFAC 4"))

        send(AccessibilityEvent.TYPE_VIEW_SCROLLED, youtube, "androidx.recyclerview.widget.RecyclerView")
        assertTrue(overlayTexts().contains("\uD83C\uDFAC 5"))
        assertEquals(5, JSONObject(prefs().getString("analytics_dailyScrolls", "{}")!!).getInt(today))
        // Scrolls within a second count once.
        send(AccessibilityEvent.TYPE_VIEW_SCROLLED, youtube, "androidx.recyclerview.widget.RecyclerView")
        // The second scroll came straight after the first, so the total stays at 5.
        assertEquals(5, prefs().getInt("analytics_totalScrollsToday", 0))
        assertEquals(0, backs())

        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.maps", "MapsActivity")
        assertFalse(ReelCounterOverlay.isShowing())
        assertTrue(overlayViews().isEmpty())
    }

    @Test
    fun shortsCounterHidesWhenTheLauncherIsInFront() {
        enterShorts()
        // The launcher is outside the watched packages: no event comes, only the polling sees it.
        shadowOf(service).setRootInActiveWindow(node().apply { packageName = "com.example.launcher" })
        // The assertion relies on a poll running within two seconds of the switch.
        advance(Duration.ofSeconds(2))
        assertFalse(ReelCounterOverlay.isShowing())
    }

    @Test
    fun firstShortIsCountedOnceOnEntering() {
        prefs().edit().putInt("analytics_totalScrollsToday", 4).putString("lastScrollResetDate", today).commit()
        // The root holds a reel_watch_player node, so entering plus the next content change count
        // one reel: the total goes from 4 to 5 and the in-a-row set from 0 to 1.
        shadowOf(service).setRootInActiveWindow(node(null, null, node("$youtube:id/reel_watch_player", "A short")).apply { packageName = youtube })
        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, youtube, reelWatch)
        send(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, youtube, "androidx.recyclerview.widget.RecyclerView")
        assertEquals(5, prefs().getInt("analytics_totalScrollsToday", 0))
        assertEquals(1, prefs().getInt("mindfulCurrentSetCount", 0))
    }

    @Test
    fun instagramReelsPagerShowsTheCounterAndCountsTheFirstReelOfAFreshDay() {
        // A reset date in the past makes the stored 9 stale, so the first reel counts as 1, not
        // 10.
        prefs().edit().putInt("analytics_totalScrollsToday", 9).putString("lastScrollResetDate", "2000-01-01").commit()
        shadowOf(service).setRootInActiveWindow(node(null, null, node("$instagram:id/clips_viewer_view_pager")))
        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, instagram, "com.instagram.mainactivity.MainActivity")
        assertTrue(service.isInReelsViewingMode)
        // Entering arms the count: the reel read on entering is the first of a new day.
        assertTrue(overlayTexts().contains("\uD83C\uDFAC 1"))
        assertEquals(1, prefs().getInt("analytics_totalScrollsToday", 0))

        // With the pager gone from the root, the next content change leaves reels mode and hides
        // the counter.
        shadowOf(service).setRootInActiveWindow(node())
        send(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, instagram)
        assertFalse(ReelCounterOverlay.isShowing())
    }

    @Test
    fun twentiethScrollInARowBlocksUntilTheTaskIsChosen() {
        // 19 scrolls in a row, the last one a minute ago and so inside the five-minute gap. The
        // next scroll makes 20 and shows the block overlay.
        prefs().edit().putInt("mindfulCurrentSetCount", 19)
            .putLong("mindfulLastScrollTime", System.currentTimeMillis() - 60_000L).commit()
        enterShorts()
        send(AccessibilityEvent.TYPE_VIEW_SCROLLED, youtube, "androidx.recyclerview.widget.RecyclerView")
        assertEquals(20, prefs().getInt("mindfulCurrentSetCount", 0))
        assertTrue(overlayTexts().contains("You've scrolled 20 times in a row"))

        // While the task is required, a scroll goes back instead of counting.
        send(AccessibilityEvent.TYPE_VIEW_SCROLLED, youtube, "androidx.recyclerview.widget.RecyclerView")
        // The BACK action is delayed; advancing 200 ms lets it run.
        advance(Duration.ofMillis(200))
        assertEquals(1, backs())

        // Choosing the task removes the overlays, leaves reels mode and opens MainActivity on the
        // TaskScreen route.
        clickOverlayButton("Complete task to Resume scroll")
        assertTrue(overlayViews().isEmpty())
        assertFalse(service.isInReelsViewingMode)
        val started = shadowOf(app).nextStartedActivity
        assertEquals("TaskScreen", started.getStringExtra("initialRoute"))
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun mindfulCountStartsOverAfterAFiveMinuteGap() {
        // Five minutes and one second since the last scroll is past the gap, so the set restarts
        // at 1 instead of reaching 21, and no overlay appears.
        prefs().edit().putInt("mindfulCurrentSetCount", 20)
            .putLong("mindfulLastScrollTime", System.currentTimeMillis() - 5 * 60_000L - 1000L).commit()
        enterShorts()
        send(AccessibilityEvent.TYPE_VIEW_SCROLLED, youtube, "androidx.recyclerview.widget.RecyclerView")
        assertEquals(1, prefs().getInt("mindfulCurrentSetCount", 0))
        assertFalse(OverlayController.isShowing())
    }

    @Test
    fun restrictedShortsGoBackAtMostOnceInTheThrottleWindow() {
        prefs().edit().putBoolean("advRestriction_ytShorts", true).commit()
        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, youtube, reelWatch)
        advance(Duration.ofMillis(200))
        assertEquals(1, backs())

        // Moving to another YouTube screen and tapping Shorts within the throttle window adds no
        // second BACK, so the total stays at 1.
        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, youtube, "com.google.android.apps.youtube.app.WatchWhileActivity")
        send(AccessibilityEvent.TYPE_VIEW_CLICKED, youtube, description = "Shorts")
        advance(Duration.ofMillis(200))
        assertEquals(1, backs())
    }

    @Test
    fun blockedWebsiteInBrowserGoesBack() {
        prefs().edit().putStringSet("blockedUrls", setOf("https://www.Example.com")).commit()
        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.chrome", "ChromeTabbedActivity")
        val other = node(null, null, node("com.android.chrome:id/url_bar", "other.org/example"))
        send(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome", source = other)
        advance(Duration.ofMillis(200))
        assertEquals(0, backs())

        val blocked = node(null, null, node("com.android.chrome:id/url_bar", "http://example.com/news"))
        send(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome", source = blocked)
        advance(Duration.ofMillis(200))
        assertEquals(1, backs())
    }

    @Test
    fun reelsBlockOverlayGoBackUsesTheBackAction() {
        // The overlay's Go Back removes the overlay and performs BACK through the service after a
        // short delay.
        OverlayController.showOverlay(app, "reelsBlock", instagram, 0)
        idleMain()
        clickOverlayButton("Go Back")
        advance(Duration.ofMillis(200))
        assertTrue(overlayViews().isEmpty())
        assertEquals(1, backs())
    }
}
