/*
 * Holds at most one floating TextView, and every change to it is posted to the main thread, so
 * callers on any thread only queue work. The view field doubles as the shown flag: show adds
 * nothing while it is set, and hide clears it. updateCount stores the number first, so a later
 * show picks it up. Each posted block swallows exceptions, so a failed add leaves isShowing false.
 */
package com.calvivia.android

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

/**
 * Small floating counter of the reels scrolled today, shown over Instagram Reels and YouTube
 * Shorts. It is an accessibility overlay that takes no focus or touches, so the app below keeps
 * working.
 */
object ReelCounterOverlay {
    /**
     * Kept from show so that hide removes the view through the same manager that added it.
     */
    @Volatile
    private var windowManager: WindowManager? = null

    @Volatile
    private var counterView: TextView? = null

    /**
     * The latest count; one given before show is the one shown.
     */
    @Volatile
    private var count = 0

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Stays false right after show returns, until the main looper runs the posted block and
     * addView succeeds.
     */
    fun isShowing(): Boolean = counterView != null

    private fun label(): String = "\uD83C\uDFAC $count"

    fun updateCount(newCount: Int) {
        // Stored before posting, so label() in a show queued before or after this call already
        // reads the new number.
        count = newCount
        mainHandler.post {
            try {
                counterView?.text = label()
            } catch (_: Exception) {}
        }
    }

    fun show(context: Context) {
        mainHandler.post {
            try {
                if (counterView != null) return@post
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return@post
                val density = context.resources.displayMetrics.density
                // 8 dp in pixels. At density 2.0 this is 16, which gives 32 px side padding, 16 px
                // top and bottom padding, and offsets of 32 px from the right edge and 192 px from
                // the top.
                val pad = (8 * density).toInt()
                val view = TextView(context).apply {
                    text = label()
                    textSize = 14f
                    setTextColor(Color.WHITE)
                    setPadding(pad * 2, pad, pad * 2, pad)
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#CC151515"))
                        cornerRadius = 16 * density
                    }
                }
                val params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
                ).apply {
                    gravity = Gravity.TOP or Gravity.END
                    x = pad * 2
                    y = pad * 12
                }
                // The fields are set only after addView returns; if it throws, counterView stays
                // null and a later show tries again.
                wm.addView(view, params)
                windowManager = wm
                counterView = view
            } catch (_: Exception) {
                // fail silently
            }
        }
    }

    fun hide(context: Context) {
        mainHandler.post {
            try {
                val view = counterView ?: return@post
                val wm = windowManager ?: (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                try {
                    // The inner catch means a failing removeView still clears counterView, so the
                    // next show adds a fresh view.
                    wm?.removeView(view)
                } catch (_: Exception) {}
                counterView = null
            } catch (_: Exception) {}
        }
    }
}
