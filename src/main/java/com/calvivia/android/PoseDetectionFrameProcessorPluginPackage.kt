package com.calvivia.android

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry

/**
 * Registers the pose-detection frame-processor plugin with the camera library when the package is
 * first created; the package itself gives React Native no modules or views.
 */
class PoseDetectionFrameProcessorPluginPackage : ReactPackage {
    companion object {
        init {
            FrameProcessorPluginRegistry.addFrameProcessorPlugin(PoseDetectionFrameProcessorPlugin.NAME) { proxy, options ->
                PoseDetectionFrameProcessorPlugin(proxy, options)
            }
        }
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
