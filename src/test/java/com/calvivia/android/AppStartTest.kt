/*
 * Checks start-up end to end. The lazily created application must be MainApplication and must have
 * asked to start the monitor service. Once that service is created from the recorded intent, it
 * must report running with a foreground notification. Three unique works must then be queued or
 * running, each tagged with its worker class. The printouts log what was found.
 */
package com.calvivia.android

import android.app.Notification
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.soloader.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppStartTest {
    @Test
    fun startStartsMonitorServiceAndSchedulesTheThreeWorkers() {
        // Called before the application exists, so React Native's native library loading is
        // already in test mode when MainApplication starts on the next line.
        SoLoader.setInTestMode()
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        // Reads the first service start the app recorded, so the monitor service must be the first
        // service started.
        val started = shadowOf(app).nextStartedService
        assertEquals(AppUsageMonitorService::class.java.name, started.component!!.className)
        // Android then creates the service the app asked for.
        val service = Robolectric.buildService(AppUsageMonitorService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        println("App started: ${app.javaClass.name}")
        println("AppUsageMonitorService running: ${AppUsageMonitorService.isServiceRunning}")
        println("Notification: ${notification.extras.getString(Notification.EXTRA_TITLE)}: ${notification.extras.getString(Notification.EXTRA_TEXT)}")
        assertTrue(AppUsageMonitorService.isServiceRunning)
        val workManager = WorkManager.getInstance(app)
        for ((name, worker) in listOf(
            "UpdateCheckWorker" to UpdateCheckWorker::class.java,
            "AutoRestartWorker" to AutoRestartWorker::class.java,
            "NoRestrictionsReminderWorker" to NoRestrictionsReminderWorker::class.java
        )) {
            // single() fails when a name has no work or more than one entry.
            val info = workManager.getWorkInfosForUniqueWork(name).get().single()
            assertTrue(name, info.state == WorkInfo.State.ENQUEUED || info.state == WorkInfo.State.RUNNING)
            // WorkManager tags each request with its worker's class name.
            assertTrue(name, worker.name in info.tags)
            println("Work $name: ${info.state}")
        }
    }
}
