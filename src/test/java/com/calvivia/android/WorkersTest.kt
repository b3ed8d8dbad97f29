/*
 * Runs each WorkManager worker directly through TestListenableWorkerBuilder on a background
 * thread. It then checks the prefs the worker leaves, the service it starts and the notifications
 * it posts. startApp cancels the periodic work scheduled at launch, so only each test's own runs
 * touch the prefs. setUp clears started services so that nextStartedService sees only the
 * worker's. The update check reads a static appUpdateManager, which a test fills with a fake store
 * and tearDown empties.
 */
package com.calvivia.android

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class WorkersTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = startApp()
        shadowOf(app).clearStartedServices()
    }

    @After
    fun tearDown() {
        UpdateCheckWorker.appUpdateManager = null
    }

    /** Runs the worker off the main thread, as WorkManager does. */
    private inline fun <reified W : Worker> run(context: Context = app): ListenableWorker.Result {
        // get blocks until doWork finishes, so its result and its pref writes are visible to the
        // assertions that follow.
        val worker = TestListenableWorkerBuilder<W>(context).build()
        return Executors.newSingleThreadExecutor().submit<ListenableWorker.Result> { worker.doWork() }.get()
    }

    @Test
    fun autoRestartRestoresSavedAppsAndRestartsServiceOnlyInStrictMode() {
        prefs().edit().putStringSet("savedRestrictedAppsBeforeStop", setOf("com.example.game")).commit()
        // Without strictModeEnabled the saved apps are not applied and no service starts, yet the
        // run still counts as success.
        assertEquals(ListenableWorker.Result.success(), run<AutoRestartWorker>())
        assertNull(prefs().getStringSet("restrictedAppPackages", null))
        assertNull(shadowOf(app).nextStartedService)

        prefs().edit().putBoolean("strictModeEnabled", true).commit()
        run<AutoRestartWorker>()
        assertEquals(setOf("com.example.game"), prefs().getStringSet("restrictedAppPackages", null))
        assertFalse(prefs().contains("savedRestrictedAppsBeforeStop"))
        assertEquals(AppUsageMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun autoRestartKeepsTheSavedAppsAndRetriesWhenTheServiceStartIsRefused() {
        prefs().edit().putBoolean("strictModeEnabled", true)
            .putStringSet("savedRestrictedAppsBeforeStop", setOf("com.example.game")).commit()
        // A context whose startForegroundService throws: the worker must ask for a retry and keep
        // the saved set for the next attempt.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName? = throw IllegalStateException("refused")
        }
        assertEquals(ListenableWorker.Result.retry(), run<AutoRestartWorker>(refusing))
        assertEquals(setOf("com.example.game"), prefs().getStringSet("savedRestrictedAppsBeforeStop", null))
    }

    @Test
    fun noRestrictionsReminderAfterFifteenEmptyMinutesThenTimerRestarts() {
        // With no restricted apps, the first run only records when that state began and posts
        // nothing.
        run<NoRestrictionsReminderWorker>()
        val since = prefs().getLong("noRestrictedAppsSince", 0L)
        assertTrue(since > 0L)
        assertTrue(notifications().isEmpty())

        // Fourteen minutes back is under the limit, while fifteen minutes, below, is enough for
        // the reminder, so the boundary is fifteen minutes inclusive.
        prefs().edit().putLong("noRestrictedAppsSince", System.currentTimeMillis() - 14 * 60_000L).commit()
        run<NoRestrictionsReminderWorker>()
        assertTrue(notifications().isEmpty())

        prefs().edit().putLong("noRestrictedAppsSince", System.currentTimeMillis() - 15 * 60_000L).commit()
        run<NoRestrictionsReminderWorker>()
        assertEquals(listOf("You lowered your shield!\uD83D\uDEE1\uFE0F"), titles())
        assertNotNullIntent()
        // After reminding, the timer restarts from now, to within a second.
        assertTrue(prefs().getLong("noRestrictedAppsSince", 0L) >= System.currentTimeMillis() - 1000)

        prefs().edit().putStringSet("restrictedAppPackages", setOf("com.example.game")).commit()
        // Once an app is restricted again, the start time is removed rather than kept.
        run<NoRestrictionsReminderWorker>()
        assertFalse(prefs().contains("noRestrictedAppsSince"))
    }

    private fun assertNotNullIntent() {
        // The reminder's content intent must open a component of this app.
        val intent = shadowOf(notifications().single().contentIntent).savedIntent
        assertEquals(app.packageName, intent.component!!.packageName)
    }

    @Test
    fun updateCheckNotifiesOnlyWhenTheStoreHasAnUpdate() {
        val store = FakeAppUpdateManager(app)
        UpdateCheckWorker.appUpdateManager = store
        assertEquals(ListenableWorker.Result.success(), run<UpdateCheckWorker>())
        assertTrue(notifications().isEmpty())

        // The fake store now offers version code 2; the notification should then point at the
        // store page for this package.
        store.setUpdateAvailable(2)
        assertEquals(ListenableWorker.Result.success(), run<UpdateCheckWorker>())
        assertEquals(1, notifications().size)
        val intent = shadowOf(notifications().single().contentIntent).savedIntent
        assertEquals("market://details?id=${app.packageName}", intent.dataString)
    }
}
