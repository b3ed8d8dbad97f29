package com.calvivia.android

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Restores the restricted-app set saved before the monitor service stopped, then restarts that
 * service. It does this only while strict mode is on and the saved set is non-empty.
 */
class AutoRestartWorker(
    private val appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {
    
    companion object {
        private const val PREFS_NAME = "CalviViaPrefs"
        private const val KEY_STRICT_MODE = "strictModeEnabled"
        private const val KEY_RESTRICTED_APPS = "restrictedAppPackages"
        private const val KEY_SAVED_RESTRICTED_APPS = "savedRestrictedAppsBeforeStop"
    }
    
    override fun doWork(): Result {
        return try {
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            // Check if Strict Mode is enabled
            val strictModeEnabled = prefs.getBoolean(KEY_STRICT_MODE, false)
            
            // With strict mode off, or an empty saved set, nothing changes and the saved key stays
            // where it is.
            if (strictModeEnabled) {
                // Get saved restricted apps from before the service was stopped
                val savedRestrictedApps = prefs.getStringSet(KEY_SAVED_RESTRICTED_APPS, emptySet()) ?: emptySet()
                
                // If there are saved apps, restore them and restart the service
                if (savedRestrictedApps.isNotEmpty()) {
                    // Update restricted apps
                    prefs.edit()
                        .putStringSet(KEY_RESTRICTED_APPS, savedRestrictedApps)
                        .apply()
                    
                    // Restart the service
                    val serviceIntent = Intent(appContext, AppUsageMonitorService::class.java)
                    // From API 26 a background start must use startForegroundService, and the
                    // service then has to call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        appContext.startForegroundService(serviceIntent)
                    } else {
                        appContext.startService(serviceIntent)
                    }
                    // The saved set is cleared only once the service has started, so a retry finds it.
                    prefs.edit().remove(KEY_SAVED_RESTRICTED_APPS).apply()
                }
            }
            
            Result.success()
        } catch (e: Exception) {
            // A failure, such as a refused service start, is retried by WorkManager.
            Result.retry()
        }
    }
}
