package com.calvivia.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.TextView
import androidx.work.WorkManager
import com.facebook.soloader.SoLoader
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * Creates the real application as Android does. Its start schedules the periodic workers on the
 * real WorkManager; they are cancelled so that only each test's own runs touch the prefs.
 */
fun startApp(): Application {
    SoLoader.setInTestMode()
    val app = RuntimeEnvironment.getApplication()
    WorkManager.getInstance(app).cancelAllWork().result.get()
    // The overlays are process-wide objects: one left up by an earlier test of this class goes.
    OverlayController.hideOverlay(app)
    ReelCounterOverlay.hide(app)
    idleMain()
    return app
}

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("CalviViaPrefs", Context.MODE_PRIVATE)

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Moves the clock on and runs what falls due on the given background looper, then on the main one. */
fun advance(duration: Duration, background: Looper? = null) {
    ShadowSystemClock.advanceBy(duration)
    background?.let {
        // The clock wakes the background thread on its own: its run is let finish.
        Thread.sleep(200)
        shadowOf(it).idle()
    }
    idleMain()
}

/** The newest looper of that name: threads of earlier tests' services may still run. */
fun looperOf(threadName: String): Looper =
    ShadowLooper.getAllLoopers().filter { it.thread.name == threadName }.maxBy { it.thread.id }

private fun windowManager() =
    RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager

fun overlayViews(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(windowManager()).views

private fun descendants(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

fun overlayTexts(): List<String> =
    overlayViews().flatMap { descendants(it) }.filterIsInstance<TextView>().map { it.text.toString() }

fun overlayButton(label: String): Button =
    overlayViews().flatMap { descendants(it) }.filterIsInstance<Button>().first { it.text == label }

fun clickOverlayButton(label: String) {
    overlayButton(label).performClick()
    idleMain()
}

/** The notifications posted, less the monitor service's own foreground one. */
fun notifications(): List<Notification> {
    val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    return shadowOf(manager).allNotifications.filter { it.channelId != "UsageMonitorChannel" }
}

fun titles(): List<String> = notifications().map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

fun node(viewId: String? = null, text: String? = null, vararg children: AccessibilityNodeInfo): AccessibilityNodeInfo =
    AccessibilityNodeInfo.obtain().apply {
        viewIdResourceName = viewId
        this.text = text
        children.forEach { Shadow.extract<ShadowAccessibilityNodeInfo>(this).addChild(it) }
    }

/** Finds nodes by view id in the tree a test builds, as the system does over its connection. */
@Implements(AccessibilityNodeInfo::class)
class NodeSearchShadow : ShadowAccessibilityNodeInfo() {
    @Implementation
    fun findAccessibilityNodeInfosByViewId(viewId: String): List<AccessibilityNodeInfo> {
        fun walk(n: AccessibilityNodeInfo): List<AccessibilityNodeInfo> =
            (if (n.viewIdResourceName == viewId) listOf(n) else emptyList()) +
                (0 until n.childCount).mapNotNull { n.getChild(it) }.flatMap { walk(it) }
        return (0 until childCount).mapNotNull { getChild(it) }.flatMap { walk(it) }
    }
}
