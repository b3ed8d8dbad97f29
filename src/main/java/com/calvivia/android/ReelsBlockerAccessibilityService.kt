/*
 * Watches accessibility events from the two short-video packages, from this app's own package and,
 * when blocked URLs are saved, from a list of browsers. It decides whether a vertical reels or
 * shorts viewer is on screen, counts swipes there toward a per-day total and a rolling "mindful"
 * set, and sends the user back out when a restriction or limit applies. onAccessibilityEvent first
 * refreshes isInReelsViewingMode through detectReelsViewingMode, then enforces the mindful lock,
 * logs content and routes by event type to the window, click and scroll handlers. Daily and
 * mindful counters live in shared preferences under PREFS_NAME, while session state such as the
 * seen hashes and flags lives in fields. Every back action started inside this class is first
 * gated by the shared shouldTrigger cooldown.
 */
package com.calvivia.android

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Accessibility service whose lifecycle belongs to the system. onServiceConnected publishes it
 * through instance and sets the event filter, and onDestroy clears both flags and stops the
 * polling.
 */
class ReelsBlockerAccessibilityService : AccessibilityService() {

    /**
     * Cooldown anchor for shouldTrigger. performBackActionAndPause sets it 2 s into the future,
     * which makes the next trigger wait 5 s instead of 3 s.
     */
    private var lastDetectionTime: Long = 0
    /**
     * Written by window state changes, except for this app's own overlay windows, and by scrolls
     * in the two target packages. The polling runnable picks its detector from this value.
     */
    var currentForegroundApp: String? = null
        private set
    /**
     * Overlay calls, the delayed back action, the polling loop and the Instagram scroll debounce
     * are all posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Refreshed by loadBlockedUrls on connection and on every handled window state change.
     * isUrlBlocked reads it.
     */
    private var blockedUrls: Set<String> = emptySet()
    /**
     * True only while the foreground package is a listed browser and at least one URL is blocked.
     * Only then are content changes checked by checkBrowserUrl.
     */
    private var isBrowserActive: Boolean = false
    private var isTargetAppActive: Boolean = false
    /**
     * Holds String.hashCode values of the extracted reel text, so the same content is logged and
     * counted once per session.
     */
    private val seenReelsHashes = mutableSetOf<String>()
    /**
     * Session-only swipe counter that appears in the logs. triggerCalviVia resets it, and the
     * persistent daily total is kept apart from it.
     */
    private var reelScrollCount = 0
    var isInReelsViewingMode = false

    /**
     * Timestamp for the 1-second debounce on YouTube scroll counting in handleViewScrolled.
     */
    private var lastYtScrollTime = 0L

    private var currentActivityClass: String? = null
    private var lastLoggedReelContent: String? = null
    /**
     * Time of the last newly logged reel. logReelContent skips unforced calls that arrive within 2
     * s of it.
     */
    private var lastContentLogTime: Long = 0

    /**
     * The single self-rescheduling check. startReelsPolling replaces it and stopReelsPolling
     * cancels it.
     */
    private var reelsPollingRunnable: Runnable? = null
    /**
     * The latest pending Instagram debounce. Each new scroll removes the previous one before
     * posting a new one.
     */
    private var scrollDebounceRunnable: Runnable? = null
    /**
     * Armed by a scroll, by entering reels mode or by triggerCalviVia. For Instagram,
     * addReelToHistory consumes it so that only one new reel is counted per swipe.
     */
    private var pendingScrollIncrement = false

    /**
     * Stored in preferences so the value survives a service restart. Zero means no mindful scroll
     * has been recorded, and in that case both decay checks are skipped.
     */
    private var lastMindfulScrollTime: Long
        get() = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("mindfulLastScrollTime", 0)
        set(value) {
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("mindfulLastScrollTime", value).apply()
        }

    /**
     * Stored in preferences. apply() updates the in-memory preferences at once, so the getter sees
     * a new value right after the setter runs, while the disk write happens later.
     */
    private var currentMindfulScrollCount: Int
        get() = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("mindfulCurrentSetCount", 0)
        set(value) {
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("mindfulCurrentSetCount", value).apply()
        }

    /**
     * Clears only the count. lastMindfulScrollTime stays as it is, so the next scroll still
     * measures its gap from the old timestamp.
     */
    fun resetMindfulScrollCount() {
        currentMindfulScrollCount = 0
        Log.d(TAG, "🧘 Mindful scroll count explicitly reset.")
    }

    /**
     * Has a side effect. At 20 or more it also decays the count. For example, with a count of 20
     * and the last scroll 6 minutes ago, the count becomes 0 and the method returns false. With
     * the last scroll 4 minutes ago it returns true.
     */
    fun isMindfulTaskRequired(): Boolean {
        if (currentMindfulScrollCount >= 20) {
            val now = System.currentTimeMillis()
            val timeSinceLast = now - lastMindfulScrollTime
            if (lastMindfulScrollTime > 0 && timeSinceLast > 5 * 60 * 1000) {
                currentMindfulScrollCount = 0
                Log.d(TAG, "🧘 Mindful scroll count decayed back to 0 due to >5m gap in isMindfulTaskRequired.")
                return false
            }
            return true
        }
        return false
    }

    /**
     * Advances the rolling set by one swipe. For example, a count of 19 with a scroll 2 minutes
     * later becomes 20 and shows the overlay. A scroll 6 minutes after the last one restarts the
     * set at 1, not 0, because that scroll is the first of the new set.
     */
    private fun handleMindfulScrollLogic(targetApp: String) {
        val now = System.currentTimeMillis()
        val timeSinceLast = now - lastMindfulScrollTime
        
        // If it has been more than 5 minutes since the last scroll, reset the set and start over.
        if (lastMindfulScrollTime > 0 && timeSinceLast > 5 * 60 * 1000) {
            currentMindfulScrollCount = 1
            Log.d(TAG, "🧘 Mindful scroll set re-initialized due to >5m gap.")
        } else {
            // Once locked, the method returns before the timestamp update below. The 5-minute
            // decay therefore runs from the swipe that reached 20, no matter how many swipes are
            // tried later.
            if (currentMindfulScrollCount >= 20) {
                Log.d(TAG, "🧘 Mindful scroll limit already reached and locked. Enforcing blocker.")
                // Overlay windows are shown from the main looper through the handler, not inline
                // in the event callback.
                mainHandler.post {
                    OverlayController.showOverlay(applicationContext, "mindfulScrollLimit", targetApp, 0)
                }
                return
            }
            currentMindfulScrollCount++
        }
        
        // Any swipe that is counted, including one that restarts the set, moves the decay window
        // forward.
        lastMindfulScrollTime = now
        Log.d(TAG, "🧘 Mindful scroll count: $currentMindfulScrollCount")
        
        if (currentMindfulScrollCount >= 20) {
            Log.d(TAG, "🧘 Triggering mindful scroll overlay.")
            mainHandler.post {
                OverlayController.showOverlay(applicationContext, "mindfulScrollLimit", targetApp, 0)
            }
        }
    }
    
    /**
     * Read-only. If the stored reset date is not today, it reports 0 without writing, so the
     * stored total is only replaced on the next increment.
     */
    private fun getDailyScrollCount(): Int {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastDate = prefs.getString("lastScrollResetDate", "")
        // SimpleDateFormat uses the default time zone, so the day boundary is local midnight.
        val todayDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
        
        return if (lastDate == todayDate) {
            prefs.getInt("analytics_totalScrollsToday", 0)
        } else {
            0
        }
    }
    
    /**
     * Example: the stored date is yesterday with 57 swipes. The count starts from 0, becomes 1,
     * and today's date is written with it. If the stored date is already today with 12 swipes, the
     * result is 13.
     */
    private fun incrementAndGetDailyScrollCount(): Int {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastDate = prefs.getString("lastScrollResetDate", "")
        val todayDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
        
        var currentCount = if (lastDate == todayDate) {
            prefs.getInt("analytics_totalScrollsToday", 0)
        } else {
            0
        }
        
        currentCount++
        
        try {
            // The JSON object maps each date string to that day's latest total and builds a
            // per-day history. A missing preference falls back to an empty object.
            val dailyScrollsStr = prefs.getString("analytics_dailyScrolls", "{}")
            val dailyScrolls = org.json.JSONObject(dailyScrollsStr ?: "{}")
            dailyScrolls.put(todayDate, currentCount)
            
            // The total, the history and the date are written in one edit, so the date and the
            // count change together. If JSON parsing throws, nothing is stored, yet the
            // incremented value is still returned to the caller.
            prefs.edit()
                .putInt("analytics_totalScrollsToday", currentCount)
                .putString("analytics_dailyScrolls", dailyScrolls.toString())
                .putString("lastScrollResetDate", todayDate)
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "Error updating daily scrolls", e)
        }
        
        return currentCount
    }

    companion object {
        private const val PREFS_NAME = "CalviViaPrefs"
        private const val TAG = "ReelsRecon"

        private val TARGET_PACKAGES = setOf(
            "com.instagram.android",
            "com.google.android.youtube"
        )

        /**
         * These packages are added to the monitored list only when blocked URLs exist. They also
         * decide whether isBrowserActive can be true.
         */
        private val BROWSER_PACKAGES = setOf(
            "com.android.chrome",
            "org.mozilla.firefox",
            "com.brave.browser",
            "com.opera.browser",
            "com.opera.mini.native",
            "com.microsoft.emmx",
            "com.sec.android.app.sbrowser",
            "com.UCMobile.intl",
            "com.vivaldi.browser",
            "com.ecosia.android",
            "com.duckduckgo.mobile.android",
            "org.mozilla.focus",
            "com.kiwibrowser.browser"
        )

        /**
         * Set on connection and cleared on destroy, so callers outside the service see null while
         * it is not running.
         */
        @JvmStatic
        var instance: ReelsBlockerAccessibilityService? = null
            private set

        @JvmStatic
        var isServiceRunning = false
            private set
    }

    /**
     * Stops any existing chain first, so two polling loops never run at the same time. The first
     * check happens 2 s after entering reels mode.
     */
    private fun startReelsPolling() {
        stopReelsPolling()
        
        reelsPollingRunnable = object : Runnable {
            override fun run() {
                // If either flag is already false, the runnable neither checks nor reschedules.
                // The chain ends there, even though the field still holds the runnable.
                if (isInReelsViewingMode && isTargetAppActive) {
                    // Re-check that the reels/shorts view is still on screen
                    try {
                        val rootNode = this@ReelsBlockerAccessibilityService.rootInActiveWindow
                        if (rootNode != null) {
                            val stillOnReel = when (currentForegroundApp) {
                                "com.instagram.android" -> detectInstagramReelsMode(rootNode)
                                "com.google.android.youtube" -> detectYouTubeShortsMode(rootNode)
                                else -> false
                            }
                            // The root is recycled only after the detector has finished reading
                            // it.
                            rootNode.recycle()
                            
                            if (!stillOnReel) {
                                Log.d(TAG, "🏠 EXITED REELS VIEWING MODE - Polling detected exit")
                                isInReelsViewingMode = false
                                ReelCounterOverlay.hide(this@ReelsBlockerAccessibilityService)
                                stopReelsPolling()
                                return
                            }
                            // Always push updated count to overlay
                            ReelCounterOverlay.updateCount(getDailyScrollCount())
                        }
                    } catch (e: Exception) {
                        // A failed check still falls through to the reschedule below, so one
                        // exception does not end the polling.
                        Log.w(TAG, "Error in polling: ${e.message}")
                    }
                    
                    // Re-run check every 2 seconds
                    mainHandler.postDelayed(this, 2000)
                }
            }
        }
        
        mainHandler.postDelayed(reelsPollingRunnable!!, 2000)
    }

    private fun stopReelsPolling() {
        reelsPollingRunnable?.let { mainHandler.removeCallbacks(it) }
        reelsPollingRunnable = null
    }

    /**
     * Assigning serviceInfo replaces the configured event filter at runtime. In this class the
     * package list is built only here, so browsers added by saving URLs later are not watched
     * until the service reconnects.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        isServiceRunning = true

        Log.d(TAG, "🟢 RECON LOGGER CONNECTED 🟢")

        serviceInfo = AccessibilityServiceInfo().apply {
            eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED or
                         AccessibilityEvent.TYPE_VIEW_SELECTED or
                         AccessibilityEvent.TYPE_VIEW_SCROLLED or
                         AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                         AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED

            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            // View IDs are only reported with this flag. Without it, viewIdResourceName is null
            // and every findAccessibilityNodeInfosByViewId lookup in this class finds nothing.
            flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
            // Events of the same type are delivered at most once per 100 ms.
            notificationTimeout = 100

            packageNames = buildMonitoredPackageList().toTypedArray()
        }
        loadBlockedUrls()
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        isServiceRunning = false
        stopReelsPolling()
        ReelCounterOverlay.hide(this)
        Log.d(TAG, "🔴 RECON LOGGER DESTROYED 🔴")
    }

    /**
     * The order matters. Reels mode is refreshed first, the mindful lock can then end handling
     * early, and only after that is content logged and the event routed by type.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        val packageName = event.packageName?.toString() ?: return

        // Every event from the two target packages re-runs detection, so the checks below see the
        // current isInReelsViewingMode.
        if (packageName == "com.instagram.android" || packageName == "com.google.android.youtube") {
            isTargetAppActive = true
            detectReelsViewingMode(event, packageName)
        }

        if (packageName == "com.instagram.android" || packageName == "com.google.android.youtube") {
            // While the lock holds and the viewer is on screen, the overlay is kept up. Swipes are
            // answered with a back action and are never counted, because of the return below.
            if (isInReelsViewingMode && isMindfulTaskRequired()) {
                // If mindful task required and user is on reels, re-cast/maintain the blocking overlay
                if (!OverlayController.isShowing()) {
                    Log.d(TAG, "🧘 Mindful task is required. Re-casting blocker overlay.")
                    mainHandler.post {
                        OverlayController.showOverlay(applicationContext, "mindfulScrollLimit", packageName, 0)
                    }
                }
            
                if (event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED || event.eventType == AccessibilityEvent.TYPE_VIEW_SELECTED) {
                    if (shouldTrigger()) {
                        Log.d(TAG, "🧘 Mindful task is required. User scrolled Reels. Performing back action.")
                        performBackActionAndPause()
                    }
                }
                return // Skip further detection Logger logic
            }
        }

        // Content logging rides on content and window changes. logReelContent throttles these
        // calls to one new entry every 2 s.
        if (isTargetAppActive && isInReelsViewingMode && (packageName == "com.instagram.android" || packageName == "com.google.android.youtube") &&
            (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED ||
             event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)) {
            logReelContent(packageName)
        }

        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                handleWindowStateChanged(event, packageName)
            }

            AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                handleViewClicked(event, packageName)
            }

            AccessibilityEvent.TYPE_VIEW_SCROLLED, AccessibilityEvent.TYPE_VIEW_SELECTED -> {
                handleViewScrolled(event, packageName)
            }

            // For YouTube, RecyclerView content changes count as scrolls only while the counter
            // overlay is visible. The 1-second debounce in handleViewScrolled then merges them
            // with real scroll events.
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                if (packageName == "com.google.android.youtube" && ReelCounterOverlay.isShowing()) {
                    val cn = event.className?.toString()
                    if (cn == "android.support.v7.widget.RecyclerView" || cn == "androidx.recyclerview.widget.RecyclerView") {
                        handleViewScrolled(event, packageName)
                    }
                }
                if (isBrowserActive) {
                    checkBrowserUrl(event)
                }
            }
        }
    }

    /**
     * Updates the foreground state from a new window. It hides overlays when the user leaves
     * watched apps and blocks direct entry into the Shorts activity.
     */
    private fun handleWindowStateChanged(event: AccessibilityEvent, packageName: String) {
        val wasTargetAppActive = isTargetAppActive
        val wasBrowserActive = isBrowserActive
        
        // Prevent our own overlay windows from activating the counter tracking and destroying state
        val isOurApp = packageName == applicationContext.packageName
        // Windows from this app count as a real foreground change only when their class mentions
        // MainActivity or starts with com.calvivia. Any other window from this app, such as an
        // overlay, is ignored and leaves the tracking state untouched.
        val isMainActivity = isOurApp && (event.className?.toString()?.contains("MainActivity") == true || event.className?.toString()?.startsWith("com.calvivia") == true)
        if (isOurApp && !isMainActivity) {
            Log.d(TAG, "🪟 Ignoring window state changed event for our own overlay: ${event.className}")
            return
        }

        currentForegroundApp = packageName
        currentActivityClass = event.className?.toString()
        
        Log.d(TAG, "🪟 WINDOW STATE CHANGED: Activity = $currentActivityClass")
        
        // Writes the whole node tree to the log on every window change in either target app.
        if (packageName == "com.instagram.android" || packageName == "com.google.android.youtube") {
            Log.d(TAG, "🔍 ----------------- WINDOW STATE UI DUMP START -----------------")
            try {
                val root = rootInActiveWindow
                if (root != null) {
                    dumpNodeHierarchy(root, 0)
                    root.recycle()
                }
            } catch (_: Exception) {}
            Log.d(TAG, "🔍 ----------------- WINDOW STATE UI DUMP END -----------------")
        }
        
        isTargetAppActive = (packageName == "com.instagram.android" || packageName == "com.google.android.youtube")
        
        // Leaving a target app clears reels mode and hides the counter. Polling is not stopped
        // here, but its next run sees isTargetAppActive false and does not reschedule.
        if (!isTargetAppActive && wasTargetAppActive) {
            isInReelsViewingMode = false
            ReelCounterOverlay.hide(this)
        }
        
        // Preferences are re-read before the browser check, so URLs saved while the service runs
        // take effect at the next window change.
        loadBlockedUrls()
        isBrowserActive = BROWSER_PACKAGES.contains(packageName) && blockedUrls.isNotEmpty()

        // The blocking overlay is hidden only when moving from a target app or an active browser
        // to some other app.
        if ((wasTargetAppActive || wasBrowserActive) && !isTargetAppActive && !isBrowserActive) {
            if (OverlayController.isShowing()) {
                mainHandler.post {
                    OverlayController.hideOverlay(applicationContext)
                }
            }
        }

        // Opening the Shorts activity directly sends the user back when the YouTube Shorts
        // restriction is on, provided the cooldown allows it.
        if (isTargetAppActive && packageName == "com.google.android.youtube" &&
            currentActivityClass == "com.google.android.apps.youtube.app.extensions.reel.watch.activity.ReelWatchActivity" &&
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("advRestriction_ytShorts", false)) {
            if (shouldTrigger()) {
                triggerCalviVia(packageName)
            }
        }
    }

    /**
     * Blocks taps whose description contains "shorts" in any letter case, such as a tab with that
     * label. The check is skipped while the blocking overlay is already showing.
     */
    private fun handleViewClicked(event: AccessibilityEvent, packageName: String) {
        if (!isTargetAppActive) return

        if (packageName == "com.google.android.youtube" && !OverlayController.isShowing()) {
            // Clicks without a content description are ignored.
            val contentDesc = event.contentDescription?.toString()?.lowercase() ?: return
            if (contentDesc.contains("shorts") &&
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("advRestriction_ytShorts", false)) {
                if (shouldTrigger()) {
                    triggerCalviVia(packageName)
                }
            }
        }
    }

    /**
     * Counts swipes. YouTube is counted directly from scroll events while the counter overlay is
     * up. Instagram arms a 200 ms debounce that logs the new content, and addReelToHistory then
     * counts it.
     */
    private fun handleViewScrolled(event: AccessibilityEvent, packageName: String) {
        // A scroll also marks the app as active and, for Instagram, can enter reels mode without
        // the entry effects in detectReelsViewingMode: no counter shown and no polling started.
        if (packageName == "com.instagram.android" || packageName == "com.google.android.youtube") {
            isTargetAppActive = true
            currentForegroundApp = packageName
            if (packageName == "com.instagram.android") {
                try {
                    val root = rootInActiveWindow
                    if (root != null && detectInstagramReelsMode(root)) {
                        isInReelsViewingMode = true
                    }
                    root?.recycle()
                } catch (e: Exception) {}
            }
        }

        // Nothing is counted while the blocking overlay is showing, so swipes made behind it are
        // not added.
        if (!isTargetAppActive || OverlayController.isShowing()) return

        // Example: scroll events at t=0, 400 and 1200 ms count twice, at 0 and 1200, because the
        // one at 400 ms falls within 1 s of the last counted scroll.
        if (packageName == "com.google.android.youtube" && ReelCounterOverlay.isShowing()) {
            val now = System.currentTimeMillis()
            if (now - lastYtScrollTime > 1000) {
                lastYtScrollTime = now
                reelScrollCount++
                val dailyCount = incrementAndGetDailyScrollCount()
                ReelCounterOverlay.updateCount(dailyCount)
                Log.d(TAG, "🔄 YT SCROLL #$reelScrollCount (Daily: $dailyCount) - Shorts Scroll Detected")
                
                handleMindfulScrollLogic(packageName)

                if (getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("advRestriction_ytShorts", false)) {
                    if (shouldTrigger()) triggerCalviVia(packageName)
                }
            }
            return
        }

        // Only the Instagram path remains below. Events without a class name are dropped.
        val className = event.className?.toString() ?: return
        val isVerticalPager = className == "androidx.viewpager.widget.ViewPager" ||
                             className == "androidx.viewpager2.widget.ViewPager2" ||
                             className == "androidx.recyclerview.widget.RecyclerView"

        if (isVerticalPager) {
            if (packageName == "com.instagram.android" || packageName == "com.google.android.youtube") {
                Log.d(TAG, "🔍 ----------------- SCROLL UI DUMP START -----------------")
                try {
                    val root = rootInActiveWindow
                    if (root != null) {
                        dumpNodeHierarchy(root, 0)
                        root.recycle()
                    }
                } catch (_: Exception) {}
                Log.d(TAG, "🔍 ----------------- SCROLL UI DUMP END -----------------")
            }
        }

        when (packageName) {
            // Relies on the isInReelsViewingMode flag and debounces the content log.
            "com.instagram.android" -> {
                if (isVerticalPager && isInReelsViewingMode) {
                    Log.d(TAG, "🔄 IG SCROLL - Scroll Detected - Checking Block Limit")
                    // Each scroll in the burst replaces the previous debounce, so only the last
                    // one runs, 200 ms later. Its forced log skips the 2-second throttle. The flag
                    // is cleared afterwards even when the content was already seen, so a swipe
                    // that lands on a known reel counts nothing.
                    pendingScrollIncrement = true
                    scrollDebounceRunnable?.let { mainHandler.removeCallbacks(it) }
                    scrollDebounceRunnable = Runnable {
                        if (isInReelsViewingMode) {
                            logReelContent(packageName, forceLog = true)
                            pendingScrollIncrement = false
                        }
                    }
                    mainHandler.postDelayed(scrollDebounceRunnable!!, 200)

                    if (getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("advRestriction_igReels", false)) {
                        if (shouldTrigger()) triggerCalviVia(packageName)
                    }
                }
            }
        }
    }

    /**
     * Example: a call at t=0 returns true. A call at 2500 ms returns false and leaves the anchor
     * unchanged. A call at 3100 ms returns true again.
     */
    private fun shouldTrigger(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastDetectionTime > 3000) {
            lastDetectionTime = now
            return true
        }
        return false
    }

    /**
     * Resets the session state before leaving, so the next new Instagram reel after returning is
     * counted as a fresh swipe.
     */
    private fun triggerCalviVia(targetApp: String) {
        reelScrollCount = 0
        seenReelsHashes.clear()
        pendingScrollIncrement = true
        ReelCounterOverlay.updateCount(getDailyScrollCount())
        
        performBackActionAndPause()
    }

    /**
     * Moving the anchor 2 s ahead blocks shouldTrigger for 5 s. The back action is posted 150 ms
     * later. If the system rejects the back action, the home screen is launched instead.
     */
    fun performBackActionAndPause() {
        lastDetectionTime = System.currentTimeMillis() + 2000
        
        mainHandler.postDelayed({
            val success = performGlobalAction(GLOBAL_ACTION_BACK)
            if (!success) {
                try {
                    val intent = android.content.Intent(android.content.Intent.ACTION_MAIN).apply {
                        addCategory(android.content.Intent.CATEGORY_HOME)
                        flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(intent)
                } catch (e: Exception) {}
            }
        }, 150)
    }

    /**
     * This app's own package is included so that its main activity's window changes arrive and can
     * end target-app tracking. distinct removes the own package if it matches one already listed.
     */
    private fun buildMonitoredPackageList(): List<String> {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val packages = mutableListOf<String>()

        packages.add("com.instagram.android")
        packages.add("com.google.android.youtube")
        packages.add(applicationContext.packageName)

        val urls = prefs.getStringSet("blockedUrls", emptySet()) ?: emptySet()
        if (urls.isNotEmpty()) {
            packages.addAll(BROWSER_PACKAGES)
        }

        return packages.distinct()
    }

    override fun onInterrupt() {
        Log.w(TAG, "🔴 RECON LOGGER INTERRUPTED 🔴")
    }

    /**
     * If reading fails, the previous set is kept.
     */
    private fun loadBlockedUrls() {
        try {
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            blockedUrls = prefs.getStringSet("blockedUrls", emptySet()) ?: emptySet()
        } catch (_: Exception) {}
    }

    /**
     * Only the subtree of the event's source node is searched for an address bar, not the whole
     * window.
     */
    private fun checkBrowserUrl(event: AccessibilityEvent) {
        try {
            val source = event.source ?: return
            val currentUrl = extractUrlFromNode(source)
            source.recycle()

            if (currentUrl != null && isUrlBlocked(currentUrl)) {
                if (shouldTrigger()) {
                    performBackActionAndPause()
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * The listed IDs are tried in order and the first one with non-empty text wins. A browser with
     * none of these IDs yields null, so its pages are not checked.
     */
    private fun extractUrlFromNode(root: AccessibilityNodeInfo): String? {
        val urlBarIds = listOf(
            "com.android.chrome:id/url_bar",
            "com.android.chrome:id/search_box_text",
            "org.mozilla.firefox:id/mozac_browser_toolbar_url_view",
            "org.mozilla.firefox:id/url_bar_title",
            "com.brave.browser:id/url_bar"
        )

        for (id in urlBarIds) {
            val nodes = root.findAccessibilityNodeInfosByViewId(id)
            if (!nodes.isNullOrEmpty()) {
                val text = nodes[0].text?.toString()
                // Every node returned by the lookup is recycled after reading its text, including
                // when the text is empty and the loop moves on.
                nodes.forEach { it.recycle() }
                if (!text.isNullOrEmpty()) return text
            }
        }
        return null
    }

    private fun isUrlBlocked(currentUrl: String): Boolean {
        val normalizedCurrent = currentUrl.lowercase()
            .removePrefix("https://")
            .removePrefix("http://")
            .removePrefix("www.")

        for (blocked in blockedUrls) {
            val normalizedBlocked = blocked.lowercase()
                .removePrefix("https://")
                .removePrefix("http://")
                .removePrefix("www.")
                .removeSuffix("/")
            // The blocked site matches its own host, its subdomains and its paths, not any text
            // that merely contains it.
            val host = normalizedCurrent.substringBefore('/')
            if ("$normalizedCurrent/".startsWith("$normalizedBlocked/") || host.endsWith(".$normalizedBlocked")) return true
        }
        return false
    }

    /**
     * Acts only when the mode flips. Entering arms a counted swipe, shows the counter with today's
     * total and starts polling. Leaving hides the counter and stops polling.
     */
    private fun detectReelsViewingMode(event: AccessibilityEvent, packageName: String) {
        try {
            val rootNode = rootInActiveWindow ?: return
            val wasInReelsViewingMode = isInReelsViewingMode

            when (packageName) {
                "com.instagram.android" -> {
                    isInReelsViewingMode = detectInstagramReelsMode(rootNode)
                }
                "com.google.android.youtube" -> {
                    isInReelsViewingMode = detectYouTubeShortsMode(rootNode)
                }
            }

            if (wasInReelsViewingMode != isInReelsViewingMode) {
                if (isInReelsViewingMode) {
                    Log.d(TAG, "🎬 ENTERED REELS VIEWING MODE - $packageName")
                    Log.d(TAG, "🎬 Activity: $currentActivityClass")
                    pendingScrollIncrement = true
                    ReelCounterOverlay.show(this)
                    ReelCounterOverlay.updateCount(getDailyScrollCount())
                    startReelsPolling()
                } else {
                    Log.d(TAG, "🏠 EXITED REELS VIEWING MODE - Back to feed/home")
                    ReelCounterOverlay.hide(this)
                    stopReelsPolling()
                }
            }

            rootNode.recycle()
        } catch (e: Exception) {
            Log.w(TAG, "🎬 Error detecting reels mode: ${e.message}")
        }
    }

    /**
     * Reels mode is recognized solely by the presence of the clips viewer pager ID anywhere in the
     * window.
     */
    private fun detectInstagramReelsMode(root: AccessibilityNodeInfo): Boolean {
        try {
            val primaryIds = listOf(
                "com.instagram.android:id/clips_viewer_view_pager"
            )

            for (id in primaryIds) {
                val nodes = root.findAccessibilityNodeInfosByViewId(id)
                if (!nodes.isNullOrEmpty()) {
                    nodes.forEach { it.recycle() }
                    return true
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "🎬 Error in Instagram reel detection: ${e.message}")
        }
        return false
    }

    /**
     * Returns true as soon as the activity check or one of the player container IDs succeeds. Any
     * lookup error is logged and treated as not in Shorts.
     */
    private fun detectYouTubeShortsMode(root: AccessibilityNodeInfo): Boolean {
        try {
            // 1. Fastest check: The activity class name itself, while YouTube's window is the
            // active one (leaving for an unwatched app sends no event that updates the class)
            if (currentActivityClass == "com.google.android.apps.youtube.app.extensions.reel.watch.activity.ReelWatchActivity" &&
                root.packageName == "com.google.android.youtube") {
                return true
            }

            // 2. Check for Shorts player container IDs
            val shortsIds = listOf(
                "com.google.android.youtube:id/reel_player_page_container",
                "com.google.android.youtube:id/reel_watch_player",
                "com.google.android.youtube:id/shorts_player_container"
            )

            for (id in shortsIds) {
                val nodes = root.findAccessibilityNodeInfosByViewId(id)
                if (!nodes.isNullOrEmpty()) {
                    nodes.forEach { it.recycle() }
                    return true
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "🎬 Error in YouTube Shorts detection: ${e.message}")
        }
        return false
    }

    /**
     * The 2-second throttle is measured from the last newly logged reel. Repeated identical
     * content therefore neither logs nor pushes the window forward.
     */
    private fun logReelContent(packageName: String, forceLog: Boolean = false) {
        val currentTime = System.currentTimeMillis()
        if (!forceLog && currentTime - lastContentLogTime < 2000) return

        try {
            val rootNode = rootInActiveWindow ?: return
            // The caller owns the returned node and recycles it below, together with the root.
            val activeReelNode = getActiveReelNode(rootNode, packageName)
            if (activeReelNode == null) {
                rootNode.recycle()
                return
            }

            val reelContent = extractAllTextFromNode(activeReelNode, packageName)
            activeReelNode.recycle()
            rootNode.recycle()

            // Empty extractions and already-seen hashes are skipped. Only new content reaches
            // addReelToHistory, which may count the swipe.
            if (reelContent.isNotEmpty() && !isReelAlreadyLogged(reelContent)) {
                addReelToHistory(reelContent, packageName)
                lastContentLogTime = currentTime

                Log.d(TAG, "📱 === REEL CONTENT LOG ===")
                Log.d(TAG, "📱 App: $packageName")
                Log.d(TAG, "📱 Activity: $currentActivityClass")
                Log.d(TAG, "📱 Reels Mode: $isInReelsViewingMode")
                Log.d(TAG, "📱 Event Type: Content Extraction")
                Log.d(TAG, "📱 Scroll Count: $reelScrollCount")
                Log.d(TAG, "📱 Content Hash: ${reelContent.hashCode()}")
                Log.d(TAG, "📱 Content Length: ${reelContent.length}")
                Log.d(TAG, "📱 === CONTENT START ===")

                // Long content is logged in 500-character pieces so that each log line stays
                // short.
                reelContent.chunked(500).forEachIndexed { i, chunk ->
                    Log.d(TAG, "📱 Content[$i]: $chunk")
                }
                Log.d(TAG, "📱 === CONTENT END ===")
                analyzeContentForAds(reelContent, packageName)
            }
        } catch (e: Exception) {
            Log.e(TAG, "📱 Error logging reel content: ${e.message}")
        }
    }

    /**
     * Returns the first match of the first ID found and recycles the other matches. For YouTube
     * the player ID is tried before the page containers, which is a different order from
     * detectYouTubeShortsMode.
     */
    private fun getActiveReelNode(root: AccessibilityNodeInfo, packageName: String): AccessibilityNodeInfo? {
        val ids = if (packageName == "com.instagram.android") {
            listOf("com.instagram.android:id/clips_viewer_view_pager")
        } else {
            listOf(
                "com.google.android.youtube:id/reel_watch_player",
                "com.google.android.youtube:id/reel_player_page_container",
                "com.google.android.youtube:id/shorts_player_container"
            )
        }

        for (id in ids) {
            val nodes = root.findAccessibilityNodeInfosByViewId(id)
            if (!nodes.isNullOrEmpty()) {
                val first = nodes[0]
                for (i in 1 until nodes.size) nodes[i].recycle()
                return first
            }
        }
        return null
    }

    /**
     * Builds labeled lines from the container node and up to five levels of descendants. The
     * result is both the log text and, through its hash, the identity of the reel.
     */
    private fun extractAllTextFromNode(node: AccessibilityNodeInfo, packageName: String): String {
        val textBuilder = StringBuilder()
        try {
            node.text?.let { if (it.isNotEmpty()) textBuilder.append("TEXT: $it\n") }
            node.contentDescription?.let { if (it.isNotEmpty()) textBuilder.append("DESC: $it\n") }
            node.className?.let { textBuilder.append("CLASS: $it\n") }
            try { node.viewIdResourceName?.let { textBuilder.append("VIEW_ID: $it\n") } } catch (_: Exception) {}
            extractFromChildren(node, textBuilder, 0, 5)
        } catch (e: Exception) {
            Log.w(TAG, "📱 Error extracting text from node: ${e.message}")
        }
        return textBuilder.toString()
    }

    private fun extractFromChildren(
        node: AccessibilityNodeInfo,
        textBuilder: StringBuilder,
        currentDepth: Int,
        maxDepth: Int
    ) {
        // With maxDepth 5, levels 0 to 4 below the starting node are read.
        if (currentDepth >= maxDepth) return
        try {
            val childCount = node.childCount
            for (i in 0 until childCount) {
                val child = node.getChild(i)
                if (child != null) {
                    child.text?.let {
                        // Texts of 200 or more characters are skipped.
                        if (it.isNotEmpty() && it.length < 200) {
                            // Digits are stripped, so two readings that differ only in numbers,
                            // such as a changing like count, produce the same text and hash. The
                            // container node's own text above is not filtered.
                            val filteredText = it.toString().replace(Regex("[0-9]"), "")
                            textBuilder.append("CHILD_TEXT[$currentDepth]: $filteredText\n")
                        }
                    }
                    child.contentDescription?.let {
                        if (it.isNotEmpty() && it.length < 200) {
                            val filteredDesc = it.toString().replace(Regex("[0-9]"), "")
                            textBuilder.append("CHILD_DESC[$currentDepth]: $filteredDesc\n")
                        }
                    }
                    // Each child's subtree is walked before the child is recycled.
                    extractFromChildren(child, textBuilder, currentDepth + 1, maxDepth)
                    child.recycle()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "📱 Error extracting from children at depth $currentDepth: ${e.message}")
        }
    }

    private fun isReelAlreadyLogged(content: String): Boolean {
        val hash = content.hashCode().toString()
        return seenReelsHashes.contains(hash)
    }

    private fun addReelToHistory(content: String, packageName: String) {
        // String.hashCode() is the identity of a reel, so two different contents with equal hashes
        // count as one. seenReelsHashes is only cleared by triggerCalviVia().
        val hash = content.hashCode().toString()
        seenReelsHashes.add(hash)
        // Only the first newly seen reel after a scroll (or after entering reels mode) is counted.
        // The flag is cleared here, so further new content without a scroll adds nothing. YouTube
        // Shorts are counted from their scroll events instead, so their content adds nothing.
        if (pendingScrollIncrement && packageName == "com.instagram.android") {
            reelScrollCount++
            val dailyCount = incrementAndGetDailyScrollCount()
            ReelCounterOverlay.updateCount(dailyCount)
            
            handleMindfulScrollLogic("com.instagram.android")
            
            pendingScrollIncrement = false
        }
        Log.d(TAG, "📱 Reel History: ${seenReelsHashes.size} unique hashes tracked")
    }

    /**
     * Only writes log lines, and nothing is blocked or counted here. Matching is a plain substring
     * search on the lowercased text.
     */
    private fun analyzeContentForAds(content: String, packageName: String) {
        val lowerContent = content.lowercase()
        val potentialAdKeywords = listOf(
            "sponsored", "ad", "advertisement", "promoted",
            "shop now", "buy now", "learn more", "install",
            "download", "get app", "sale", "discount",
            "offer", "deal", "limited time"
        )
        val foundKeywords = potentialAdKeywords.filter { lowerContent.contains(it) }

        if (foundKeywords.isNotEmpty()) {
            Log.d(TAG, "🎯 POTENTIAL AD DETECTED!")
            Log.d(TAG, "🎯 App: $packageName")
            Log.d(TAG, "🎯 Keywords found: ${foundKeywords.joinToString(", ")}")
            Log.d(TAG, "🎯 Scroll Count: $reelScrollCount")
        }

        when (packageName) {
            "com.instagram.android" -> {
                if (lowerContent.contains("sponsored") || lowerContent.contains("instagram ad")) {
                    Log.d(TAG, "📸 INSTAGRAM AD CONFIRMED!")
                }
            }
            "com.google.android.youtube" -> {
                if (lowerContent.contains("ad •") || lowerContent.contains("sponsored")) {
                    Log.d(TAG, "📺 YOUTUBE AD CONFIRMED!")
                }
            }
        }
    }

    private fun getEventTypeName(eventType: Int): String {
        return when (eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED -> "VIEW_CLICKED"
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> "WINDOW_STATE_CHANGED"
            AccessibilityEvent.TYPE_VIEW_SCROLLED -> "VIEW_SCROLLED"
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> "WINDOW_CONTENT_CHANGED"
            else -> "UNKNOWN($eventType)"
        }
    }

    /**
     * Depth is capped at 15, so at most 16 levels are printed, with descriptions and texts cut to
     * 40 characters. Each child is recycled after its subtree, while the root is left for the
     * caller to recycle.
     */
    private fun dumpNodeHierarchy(node: AccessibilityNodeInfo?, depth: Int) {
        if (node == null || depth > 15) return
        try {
            val indent = " ".repeat(depth * 2)
            val nodeClass = node.className?.toString() ?: "NoClass"
            val viewId = node.viewIdResourceName ?: "NoId"
            val desc = node.contentDescription?.toString()?.take(40)?.replace("\n", " ") ?: "NoDesc"
            val text = node.text?.toString()?.take(40)?.replace("\n", " ") ?: "NoText"
            
            Log.d(TAG, "UI_DUMP: $indent[$nodeClass] ID: $viewId | Desc: $desc | Text: $text")
            for (i in 0 until node.childCount) {
                val child = node.getChild(i)
                dumpNodeHierarchy(child, depth + 1)
                child?.recycle()
            }
        } catch (_: Exception) {}
    }
}
