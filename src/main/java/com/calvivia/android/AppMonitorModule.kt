package com.calvivia.android

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Native module that carries the service's and overlays' events to JavaScript. The React context
 * of the latest module is kept so the service and overlays can emit without holding the module.
 */
class AppMonitorModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    init {
        reactContextRef = reactContext
    }

    override fun getName(): String = "AppMonitorModule"

    companion object {
        @Volatile
        private var reactContextRef: ReactApplicationContext? = null

        /**
         * Sends the event through RCTDeviceEventEmitter. With no active React instance (the app's
         * JavaScript is not running) the event is dropped.
         */
        @JvmStatic
        fun emitEvent(eventName: String, params: WritableMap?) {
            val context = reactContextRef ?: return
            if (!context.hasActiveReactInstance()) return
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        }
    }
}
