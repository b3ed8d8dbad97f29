/*
 * Shows one full-screen blocking overlay at a time on top of other apps and tears it down again,
 * with a different screen for each overlay type string. showOverlay builds the view tree on the
 * main thread, adds it through the WindowManager and records it in currentView. A once-per-second
 * check dismisses the overlay when another app comes to the foreground. Button handlers write
 * session state to shared preferences, send events to the React Native side through
 * AppMonitorModule, and end in hideOverlay. hideOverlay clears currentView, which lets the next
 * showOverlay call through.
 */
package com.calvivia.android

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import org.json.JSONObject

object OverlayController {
    /**
     * Cached on the first showOverlay call and reused. hideOverlay falls back to a fresh
     * system-service lookup if this is still null.
     */
    @Volatile
    private var windowManager: WindowManager? = null

    /**
     * The overlay root that is currently attached, or null. It is written only inside main-handler
     * posts but marked volatile so isShowing can read it from other threads. It also acts as the
     * "already showing" guard and as the identity check for delayed callbacks.
     */
    @Volatile
    private var currentView: View? = null

    /**
     * Every view operation here runs through this handler, so showOverlay and hideOverlay can be
     * called from any thread and still touch views only on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The periodic foreground check for the current overlay. It is read and replaced only inside
     * main-thread posts, so it needs no volatile.
     */
    private var activeCheckRunnable: Runnable? = null

    /**
     * True from the moment the view is attached until hideOverlay's posted block runs. A show
     * request that is still queued does not count yet.
     */
    fun isShowing(): Boolean = currentView != null

    /**
     * Truncates toward zero. With density 2.75, 24 dp gives 66 px and 6 dp gives 16 px (16.5
     * truncated).
     */
    private fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Replaces the button's default background with a rounded rectangle in the given colour.
     * Color.parseColor throws on a malformed hex string, and every caller passes a constant.
     * setAllCaps(false) keeps the label text in its written case.
     */
    private fun styleButton(button: Button, bgHex: String, cornerRadiusDp: Int = 12) {
        button.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor(bgHex))
            cornerRadius = dpToPx(button.context, cornerRadiusDp).toFloat()
        }
        button.setAllCaps(false)
    }

    /**
     * Returns the installed app's label for a package name. Any lookup failure, such as an unknown
     * package or a plain name passed in place of a package, returns the input unchanged, so
     * callers always get something to display.
     */
    private fun resolveAppLabel(context: Context, packageOrName: String): String {
        return try {
            val pm = context.packageManager
            val ai = pm.getApplicationInfo(packageOrName, 0)
            pm.getApplicationLabel(ai).toString()
        } catch (e: Exception) {
            packageOrName
        }
    }

    /**
     * Builds and shows the overlay for type. cooldownRemaining is read only by "timesUp". All work
     * happens later on the main thread, so this returns before the view exists. A type matched by
     * no branch still gets a dark screen with empty title and message plus the generic "Go to Home
     * Screen" button.
     */
    fun showOverlay(appContext: Context, type: String, appPackageOrName: String, cooldownRemaining: Int = 0) {
        mainHandler.post {
            try {
                // A second request while an overlay is up is dropped, not queued. The new type is
                // ignored until hideOverlay has run.
                if (currentView != null) return@post

                // The lookup can yield null when the context is not a WindowManager provider. In
                // that case nothing is shown and no check is scheduled.
                if (windowManager == null) {
                    windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                }
                val wm = windowManager ?: return@post

                // Removes any check left from an earlier overlay before installing a new one, so
                // at most one check loop runs.
                activeCheckRunnable?.let { mainHandler.removeCallbacks(it) }
                // Runs every 1000 ms while this overlay is attached. It stops rescheduling itself
                // once currentView is null, so a hide or a failed addView ends the loop.
                activeCheckRunnable = object : Runnable {
                    override fun run() {
                        if (currentView == null) return
                        
                        // When the accessibility service is running, its tracked foreground app is
                        // trusted. Usage stats are read only as a fallback.
                        val instance = ReelsBlockerAccessibilityService.instance
                        if (instance != null) {
                            val currentForegroundApp = instance.currentForegroundApp
                            // A null foreground value means "unknown" and keeps the overlay up.
                            // Switching to this app's own package also keeps it up, so the resume
                            // button's jump into the app does not count as leaving.
                            if (currentForegroundApp != null && 
                                currentForegroundApp != appPackageOrName && 
                                currentForegroundApp != appContext.packageName) {
                                hideOverlay(appContext)
                                return
                            }
                        } else {
                            // Reads only the last 2 seconds of usage events. If none fall in that
                            // window, topPackage stays empty and the overlay is left alone.
                            val usm = appContext.getSystemService(Context.USAGE_STATS_SERVICE) as android.app.usage.UsageStatsManager
                            val endTime = System.currentTimeMillis()
                            val beginTime = endTime - 2000
                            val events = usm.queryEvents(beginTime, endTime)
                            val event = android.app.usage.UsageEvents.Event()
                            var topPackage = ""
                            // Events come in time order, so the last resume or move-to-foreground
                            // event in the window decides topPackage. For example, resumes for A
                            // then B leave topPackage as B.
                            while (events.hasNextEvent()) {
                                events.getNextEvent(event)
                                if (event.eventType == android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED ||
                                    event.eventType == android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND) {
                                    topPackage = event.packageName
                                }
                            }
                            if (topPackage.isNotEmpty() && topPackage != appPackageOrName && topPackage != appContext.packageName) {
                                hideOverlay(appContext)
                                return
                            }
                        }
                        // Reached only when the overlay should stay, so dismissing ends the loop
                        // at the return above.
                        mainHandler.postDelayed(this, 1000)
                    }
                }
                // Scheduled before the views are built. If anything below throws, currentView
                // stays null, and the first run returns without rescheduling.
                mainHandler.postDelayed(activeCheckRunnable!!, 1000)

                // Root of the overlay. It is the object stored in currentView and compared by
                // identity in setupImportanceCheck's delayed callback.
                val container = LinearLayout(appContext).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setBackgroundColor(Color.parseColor("#E6151515"))
                    setPadding(dpToPx(appContext, 24), dpToPx(appContext, 24), dpToPx(appContext, 24), dpToPx(appContext, 24))
                    // Clickable and focusable so taps on the empty background are handled by the
                    // overlay itself.
                    isClickable = true
                    isFocusable = true
                    isFocusableInTouchMode = true
                }

                val brandLabel = TextView(appContext).apply {
                    text = "Scroll Break"
                    textSize = 15f
                    setTextColor(Color.parseColor("#80FFFFFF")) // half-transparent white
                    textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = dpToPx(appContext, 16)
                    }
                }
                container.addView(brandLabel)

                // The title and message views are shared. Each branch below, and the two setup
                // methods, fill them in, and setupDurationSelector later overwrites them in place.
                val title = TextView(appContext).apply {
                    textSize = 28f
                    setTextColor(Color.WHITE)
                    textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = dpToPx(appContext, 24)
                    }
                }

                val msg = TextView(appContext).apply {
                    textSize = 18f
                    setTextColor(Color.parseColor("#D9FFFFFF")) // 85% opaque white
                    textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = dpToPx(appContext, 36)
                    }
                }

                container.addView(title)
                container.addView(msg)

                // Resolved once here and passed into the two-step initial flow for its message
                // text.
                val appFriendlyName = resolveAppLabel(appContext, appPackageOrName)

                // Each branch sets the texts and may add its own controls. The generic action
                // button further down is added for every type except the two that add their own.
                when (type) {
                    "initialDuration" -> {
                        setupImportanceCheck(appContext, container, title, msg, appFriendlyName, appPackageOrName)
                    }
                    "bedtimeInitial" -> {
                        title.text = "Careful! You get only 1 unlock until bed time is over."
                        msg.text = "How long do you plan on using it?"
                        // The same duration flow as setupDurationSelector, offered directly with
                        // no confirmation step. Its click handler also sets bedtimeUnlockUsed to
                        // true.
                        val durationOptions = listOf(5, 10, 20, 30)
                        val durationRow = LinearLayout(appContext).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                bottomMargin = dpToPx(appContext, 20)
                            }
                        }

                        // Each button captures its own dur, so a tap on "20 min" stores and
                        // reports 20.
                        for (dur in durationOptions) {
                            val btnLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                setMargins(dpToPx(appContext, 6), dpToPx(appContext, 6), dpToPx(appContext, 6), dpToPx(appContext, 6))
                            }
                            val durBtn = Button(appContext).apply {
                                text = "$dur min"
                                textSize = 15f
                                setTextColor(Color.WHITE)
                                styleButton(this, "#34495E", 8)
                                setPadding(dpToPx(appContext, 18), dpToPx(appContext, 10), dpToPx(appContext, 18), dpToPx(appContext, 10))
                                layoutParams = btnLp
                                // The handler is split into separate try blocks so a failure while
                                // saving preferences does not stop the event, the notification or
                                // the dismissal.
                                setOnClickListener {
                                    try {
                                        val prefs = appContext.getSharedPreferences("CalviViaPrefs", Context.MODE_PRIVATE)
                                        val curTime = System.currentTimeMillis()
                                        // Example: dur 10 at time T gives sessionEndTime T+600000.
                                        // With no stored cooldownDurationMinutes, cooldownEndTime
                                        // is T+600000+300000.
                                        val endTime = curTime + (dur * 60000L)
                                        // These values are committed together in one apply. The
                                        // cooldown starts exactly when the session ends.
                                        prefs.edit()
                                            .putString("unlockedAppId", appPackageOrName)
                                            .putString("lastUnlockedAppId", appPackageOrName)
                                            .putLong("unlockStartTime", curTime)
                                            .putInt("unlockDurationMinutes", dur)
                                            .putLong("sessionEndTime", endTime)
                                            .putLong("cooldownStartTime", endTime)
                                            .putLong("cooldownEndTime", endTime + (prefs.getInt("cooldownDurationMinutes", 5) * 60000L))
                                            .putBoolean("reminder1Sent", false)
                                            .putBoolean("reminder3Sent", false)
                                            .putBoolean("cooldownOverlayShown", false)
                                            .putBoolean("bedtimeUnlockUsed", true)
                                            .apply()

                                        // Analytics tracking on session start
                                        val count = prefs.getInt("analytics_unlockCount", 0)
                                        prefs.edit().putInt("analytics_unlockCount", count + 1).apply()

                                        // Adds one of the listed minute values, picked at random,
                                        // to the running total for the day.
                                        val simulatedSavedTime = listOf(9, 10, 11, 12, 23).random()
                                        val saved = prefs.getInt("analytics_timeSavedToday", 0)
                                        prefs.edit().putInt("analytics_timeSavedToday", saved + simulatedSavedTime).apply()

                                        // The date key uses the device's default time zone and
                                        // locale. A stored string that fails to parse is replaced
                                        // by an empty object, so only today's entry survives.
                                        val dateStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
                                        val totalUsage = prefs.getInt("analytics_totalUsageToday", 0)
                                        prefs.edit().putInt("analytics_totalUsageToday", totalUsage + dur).apply()

                                        val dailyUsageStr = prefs.getString("analytics_dailyUsage", "{}") ?: "{}"
                                        val jsonObj = try { JSONObject(dailyUsageStr) } catch (e: Exception) { JSONObject() }
                                        val currentDaily = jsonObj.optInt(dateStr, 0)
                                        jsonObj.put(dateStr, currentDaily + dur)
                                        prefs.edit().putString("analytics_dailyUsage", jsonObj.toString()).apply()
                                    } catch (e: Exception) {}

                                    // Tells the JS side which duration was chosen. The event name
                                    // and the "minutes" key are shared with the other duration
                                    // selector.
                                    try {
                                        val dtParams = Arguments.createMap().apply {
                                            putInt("minutes", dur)
                                        }
                                        AppMonitorModule.emitEvent("onNativeDurationSelected", dtParams)
                                    } catch (e: Exception) {}

                                    try {
                                        NotificationHelper.showAppUnlocked(appContext, appPackageOrName, dur)
                                    } catch (e: Exception) {}

                                    // hideOverlay only posts its work, so the overlay disappears
                                    // after this handler has returned.
                                    hideOverlay(appContext)
                                }
                            }
                            durationRow.addView(durBtn)
                        }
                        container.addView(durationRow)
                    }
                    "timesUp" -> {
                        title.text = "Time's Up!"
                        // Zero or a negative value shows the generic cooldown text, not a count.
                        msg.text = if (cooldownRemaining > 0) {
                            "Cooldown: $cooldownRemaining minute(s) left"
                        } else {
                            "Cooldown active"
                        }
                    }
                    "bedtimeLocked" -> {
                        title.text = "Bedtime Mode Active"
                        msg.text = "You've already used your single unlock for tonight. Sleep well!"
                    }
                    "mindfulScrollLimit" -> {
                        title.text = "You've scrolled 20 times in a row"
                        msg.text = "Rest your mind for a bit! Take a deep breath, or grab a glass of water."

                        val buttonsContainer = LinearLayout(appContext).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER
                            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                topMargin = dpToPx(appContext, 20)
                            }
                        }

                        // Opens the launcher, and navigateHome then also dismisses the overlay.
                        val homeBtn = Button(appContext).apply {
                            text = "Go to Home"
                            textSize = 16f
                            setTextColor(Color.WHITE)
                            styleButton(this, "#E74C3C")
                            setPadding(dpToPx(appContext, 40), dpToPx(appContext, 16), dpToPx(appContext, 40), dpToPx(appContext, 16))
                            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                bottomMargin = dpToPx(appContext, 16)
                            }
                            setOnClickListener {
                                navigateHome(appContext)
                            }
                        }

                        // Dismisses this overlay and the reel counter. It turns off the service's
                        // reels viewing mode, then opens this app with an initialRoute extra.
                        val resumeBtn = Button(appContext).apply {
                            text = "Complete task to Resume scroll"
                            textSize = 16f
                            setTextColor(Color.WHITE)
                            styleButton(this, "#F39C12")
                            setPadding(dpToPx(appContext, 40), dpToPx(appContext, 16), dpToPx(appContext, 40), dpToPx(appContext, 16))
                            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            setOnClickListener {
                                // Hiding first is harmless to the steps below, because the removal
                                // runs only after this handler returns.
                                hideOverlay(appContext)
                                try {
                                    val accService = ReelsBlockerAccessibilityService.instance
                                    if (accService != null) {
                                        accService.isInReelsViewingMode = false
                                        ReelCounterOverlay.hide(accService)
                                    }
                                } catch (_: Exception) {}
                                try {
                                    // FLAG_ACTIVITY_NEW_TASK is needed because appContext is not
                                    // an Activity. REORDER_TO_FRONT brings an existing instance
                                    // forward rather than stacking a new one.
                                    val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
                                    if (intent != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                        intent.putExtra("initialRoute", "TaskScreen")
                                        appContext.startActivity(intent)
                                    }
                                    // Sent 800 ms later on the main thread, even when no launch
                                    // intent was found.
                                    mainHandler.postDelayed({
                                        try {
                                            AppMonitorModule.emitEvent("onNavigateToTaskScreen", null)
                                        } catch (_: Exception) {}
                                    }, 800)
                                } catch (_: Exception) {}
                            }
                        }

                        buttonsContainer.addView(homeBtn)
                        buttonsContainer.addView(resumeBtn)
                        container.addView(buttonsContainer)
                    }
                    "reelsBlock" -> {
                        title.text = "Short-Form Content/ Restricted Website Detected"
                        msg.text = "Restricted Content Detected. Please go back."
                    }
                }

                // These two screens bring their own buttons
                if (type != "initialDuration" && type != "mindfulScrollLimit") {
                    val actionBtn = Button(appContext).apply {
                        // Only "reelsBlock" gets a back action. Every other type that reaches
                        // here, including unknown ones, goes to the home screen.
                        text = if (type == "reelsBlock") "Go Back" else "Go to Home Screen"
                        textSize = 18f
                        setTextColor(Color.WHITE)
                        styleButton(this, "#2ECC71")
                        setPadding(dpToPx(appContext, 40), dpToPx(appContext, 16), dpToPx(appContext, 40), dpToPx(appContext, 16))
                        setOnClickListener {
                            if (type == "reelsBlock") {
                                // The service reference is taken before hiding. Because
                                // hideOverlay is posted, the back action is requested while the
                                // overlay is still attached. Without the service, it falls back to
                                // the launcher.
                                val accService = ReelsBlockerAccessibilityService.instance
                                hideOverlay(appContext)
                                if (accService != null) {
                                    accService.performBackActionAndPause()
                                } else {
                                    navigateHome(appContext)
                                }
                            } else {
                                navigateHome(appContext)
                            }
                        }
                    }
                    container.addView(actionBtn)
                }

                // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26 on. Older
                // versions use TYPE_PHONE. Both need the draw-over-other-apps permission, or
                // addView throws and the catch below swallows it.
                val layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }

                // Full-screen window with no FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCH_MODAL, so it
                // takes focus and every touch, and the app underneath gets no input.
                val params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    layoutFlag,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN or 
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
                ).apply {
                    gravity = Gravity.TOP or Gravity.START
                    x = 0
                    y = 0
                }

                // currentView is set only after a successful add. If addView throws, the overlay
                // counts as not showing and the next showOverlay call may try again.
                wm.addView(container, params)
                currentView = container
            } catch (e: Exception) {
                // fail silently
            }
        }
    }

    /**
     * Sends the user to the launcher. Starting from a non-Activity context requires
     * FLAG_ACTIVITY_NEW_TASK. The overlay is hidden even when the launch throws.
     */
    private fun navigateHome(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (_: Exception) {}
        hideOverlay(context)
    }

    /**
     * First step of the "initialDuration" flow. It asks a yes/no question with both buttons
     * disabled for 3 seconds. "No" goes home, and "Yes" swaps the button row for the duration
     * selector in the same container.
     */
    private fun setupImportanceCheck(
        appContext: Context,
        container: LinearLayout,
        title: TextView,
        msg: TextView,
        appFriendlyName: String,
        appPackageOrName: String
    ) {
        title.text = "Wait!"
        msg.text = "Is using $appFriendlyName the most important thing for you right now?"

        val btnRow = LinearLayout(appContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(appContext, 20)
            }
        }

        val btnParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dpToPx(appContext, 12), 0, dpToPx(appContext, 12), 0)
        }

        val noBtn = Button(appContext).apply {
            text = "No"
            textSize = 16f
            setTextColor(Color.WHITE)
            styleButton(this, "#E74C3C")
            setPadding(dpToPx(appContext, 32), dpToPx(appContext, 14), dpToPx(appContext, 32), dpToPx(appContext, 14))
            // Disabled and dimmed until the delayed callback below enables them.
            isEnabled = false
            alpha = 0.5f
            layoutParams = btnParams
            setOnClickListener {
                navigateHome(appContext)
            }
        }

        val yesBtn = Button(appContext).apply {
            text = "Yes"
            textSize = 16f
            setTextColor(Color.WHITE)
            styleButton(this, "#2ECC71")
            setPadding(dpToPx(appContext, 32), dpToPx(appContext, 14), dpToPx(appContext, 32), dpToPx(appContext, 14))
            isEnabled = false
            alpha = 0.5f
            layoutParams = btnParams
            setOnClickListener {
                // The row is removed before the duration controls are appended, so the container
                // ends with title, message, duration row and home button.
                container.removeView(btnRow)
                setupDurationSelector(appContext, container, title, msg, appFriendlyName, appPackageOrName)
            }
        }

        btnRow.addView(noBtn)
        btnRow.addView(yesBtn)
        container.addView(btnRow)

        // Runs before wm.addView, but the caller sets currentView in the same main-thread message,
        // so the check 3 seconds later sees it. If this overlay was hidden or replaced in the
        // meantime, the identity check fails and the stale buttons stay disabled.
        mainHandler.postDelayed({
            try {
                if (currentView === container) {
                    noBtn.isEnabled = true
                    noBtn.alpha = 1f
                    yesBtn.isEnabled = true
                    yesBtn.alpha = 1f
                }
            } catch (_: Exception) {}
        }, 3000)
    }

    /**
     * Second step of the "initialDuration" flow. It rewrites the shared title and message and adds
     * four duration buttons plus a home button. A duration tap starts a session in preferences,
     * reports it, and hides the overlay.
     */
    private fun setupDurationSelector(
        appContext: Context,
        container: LinearLayout,
        title: TextView,
        msg: TextView,
        appFriendlyName: String,
        appPackageOrName: String
    ) {
        // Overwrites the "Wait!" question set by setupImportanceCheck. Both TextViews are the ones
        // already attached.
        title.text = "You opened $appFriendlyName!"
        msg.text = "How long do you plan on using it?"

        val durationOptions = listOf(5, 10, 20, 30)
        val durationRow = LinearLayout(appContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(appContext, 24)
            }
        }

        for (dur in durationOptions) {
            val btnLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(dpToPx(appContext, 6), dpToPx(appContext, 6), dpToPx(appContext, 6), dpToPx(appContext, 6))
            }
            val durBtn = Button(appContext).apply {
                text = "$dur min"
                textSize = 15f
                setTextColor(Color.WHITE)
                styleButton(this, "#34495E", 8)
                setPadding(dpToPx(appContext, 18), dpToPx(appContext, 10), dpToPx(appContext, 18), dpToPx(appContext, 10))
                layoutParams = btnLp
                setOnClickListener {
                    try {
                        val prefs = appContext.getSharedPreferences("CalviViaPrefs", Context.MODE_PRIVATE)
                        val curTime = System.currentTimeMillis()
                        // Example: 30 min chosen at time T gives endTime T+1800000.
                        // cooldownEndTime is endTime plus cooldownDurationMinutes (default 5)
                        // times 60000.
                        val endTime = curTime + (dur * 60000L)
                        // Writes the same keys as the bedtime selector except bedtimeUnlockUsed,
                        // which this path leaves untouched.
                        prefs.edit()
                            .putString("unlockedAppId", appPackageOrName)
                            .putString("lastUnlockedAppId", appPackageOrName)
                            .putLong("unlockStartTime", curTime)
                            .putInt("unlockDurationMinutes", dur)
                            .putLong("sessionEndTime", endTime)
                            .putLong("cooldownStartTime", endTime)
                            .putLong("cooldownEndTime", endTime + (prefs.getInt("cooldownDurationMinutes", 5) * 60000L))
                            .putBoolean("reminder1Sent", false)
                            .putBoolean("reminder3Sent", false)
                            .putBoolean("cooldownOverlayShown", false)
                            .apply()

                        // Analytics tracking on session start
                        val count = prefs.getInt("analytics_unlockCount", 0)
                        prefs.edit().putInt("analytics_unlockCount", count + 1).apply()

                        // Add a randomly picked number of simulated saved minutes
                        val simulatedSavedTime = listOf(9, 10, 11, 12, 23).random()
                        val saved = prefs.getInt("analytics_timeSavedToday", 0)
                        prefs.edit().putInt("analytics_timeSavedToday", saved + simulatedSavedTime).apply()

                        // Store total usage up
                        val dateStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
                        val totalUsage = prefs.getInt("analytics_totalUsageToday", 0)
                        prefs.edit().putInt("analytics_totalUsageToday", totalUsage + dur).apply()

                        // Per-day JSON map from date string to minutes. If today's entry holds 15
                        // and dur is 10, it becomes 25.
                        val dailyUsageStr = prefs.getString("analytics_dailyUsage", "{}") ?: "{}"
                        val jsonObj = try { org.json.JSONObject(dailyUsageStr) } catch (e: Exception) { org.json.JSONObject() }
                        val currentDaily = jsonObj.optInt(dateStr, 0)
                        jsonObj.put(dateStr, currentDaily + dur)
                        prefs.edit().putString("analytics_dailyUsage", jsonObj.toString()).apply()
                    } catch (e: Exception) {}

                    // Each step has its own try so one failure does not skip the rest.
                    try {
                        val dtParams = Arguments.createMap().apply {
                            putInt("minutes", dur)
                        }
                        AppMonitorModule.emitEvent("onNativeDurationSelected", dtParams)
                    } catch (e: Exception) {}

                    try {
                        NotificationHelper.showAppUnlocked(appContext, appPackageOrName, dur)
                    } catch (_: Exception) {}

                    // The final step of every duration tap. It runs even when the writes or the
                    // event above failed.
                    hideOverlay(appContext)
                }
            }
            durationRow.addView(durBtn)
        }
        container.addView(durationRow)

        // Placed below the duration row as the way out without starting a session.
        val homeBtn = Button(appContext).apply {
            text = "Go to Home Screen"
            textSize = 18f
            setTextColor(Color.WHITE)
            styleButton(this, "#212F3D")
            setPadding(dpToPx(appContext, 40), dpToPx(appContext, 16), dpToPx(appContext, 40), dpToPx(appContext, 16))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(appContext, 24)
            }
            setOnClickListener {
                navigateHome(appContext)
            }
        }
        container.addView(homeBtn)
    }

    /**
     * Removes the current overlay and stops its foreground check. It can be called from any thread
     * and several times. Every call emits onNativeOverlayDismissed, even when nothing was showing.
     */
    fun hideOverlay(appContext: Context) {
        mainHandler.post {
            try {
                // Stopping the check first keeps it from firing hideOverlay again for an overlay
                // being removed now.
                activeCheckRunnable?.let { mainHandler.removeCallbacks(it) }
                activeCheckRunnable = null

                // Falls back to a fresh lookup so a hide can still work even if showOverlay never
                // cached the manager.
                val wm = windowManager ?: (appContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                val view = currentView

                // A view with no parent was never added, so removeView is skipped for it. The
                // window token comes only with the first layout pass, so it is not checked here.
                if (wm != null && view != null && view.parent != null) {
                    try {
                        wm.removeView(view)
                    } catch (e: Exception) {
                        // ignore
                    }
                }
                // Cleared even when removal was skipped or failed, so a later showOverlay is never
                // blocked by a stale reference.
                currentView = null

                // Sent after the state is cleared, so a listener that calls isShowing gets false.
                AppMonitorModule.emitEvent("onNativeOverlayDismissed", null)
            } catch (e: Exception) {
                // final safety catching
            }
        }
    }
}
