/*
 * Starts the app process: it provides a React Native host whose package list is the autolinked
 * packages plus two added by hand, loads the native libraries, enqueues three periodic WorkManager
 * jobs and tries to start the usage monitor service. Each job is enqueued under a fixed unique
 * name with the KEEP policy, so the onCreate that runs on every process start leaves an
 * already-scheduled job and its timing as they are.
 */
package com.calvivia.android

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import java.util.concurrent.TimeUnit

class MainApplication : Application(), ReactApplication, Configuration.Provider {

  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // A package added here that is also autolinked would appear twice in the list.
        override fun getPackages(): MutableList<ReactPackage> =
            PackageList(this).packages.apply {
              // Packages that cannot be autolinked yet can be added manually here
              add(AppMonitorPackage())
              add(PoseDetectionFrameProcessorPluginPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, the JavaScript bundle is loaded from the app's assets
        // instead of a development server.
        override fun getUseDeveloperSupport(): Boolean = false

        // Both flags are fixed values here and are not read from the build configuration.
        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be initialized before React Native loads its native libraries.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    
    // Schedule periodic update check worker
    scheduleUpdateCheckWorker()
    // The restore and reminder workers run at WorkManager's 15-minute minimum.
    schedulePeriodicWorker<AutoRestartWorker>("AutoRestartWorker")
    schedulePeriodicWorker<NoRestrictionsReminderWorker>("NoRestrictionsReminderWorker")

    // Start the monitor service (a foreground start from API 26, as in AutoRestartWorker); a start
    // the system refuses is dropped.
    try {
      ContextCompat.startForegroundService(this, Intent(this, AppUsageMonitorService::class.java))
    } catch (e: Exception) {}
  }

  /**
   * Because of KEEP, a changed period or worker class takes effect only where no job of that name
   * is already enqueued.
   */
  private inline fun <reified W : ListenableWorker> schedulePeriodicWorker(name: String) {
    WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
      name,
      ExistingPeriodicWorkPolicy.KEEP,
      PeriodicWorkRequestBuilder<W>(15, TimeUnit.MINUTES).build()
    )
  }
  
  /**
   * Runs once per 24 hours and only while a network is connected; a run that falls due while
   * offline waits for a connection.
   */
  private fun scheduleUpdateCheckWorker() {
    val constraints = Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build()
    
    val workRequest = PeriodicWorkRequestBuilder<UpdateCheckWorker>(24, TimeUnit.HOURS)
      .setConstraints(constraints)
      .build()
    
    WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
      "UpdateCheckWorker",
      ExistingPeriodicWorkPolicy.KEEP, // Keep existing work if already scheduled
      workRequest
    )
  }
}
