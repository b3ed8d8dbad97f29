/*
 * Registers one native module, AppMonitorModule, with React Native and no view managers, so
 * JavaScript can reach the module once this package is in the app's package list.
 */
package com.calvivia.android

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AppMonitorPackage : ReactPackage {
    /**
     * Each call builds a fresh module bound to the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        mutableListOf<NativeModule>(AppMonitorModule(reactContext))

    /**
     * Provides no native UI components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
