/*
 * Checks the React Native pieces on Robolectric. It checks the app-monitor package's module list
 * and that emitting events with no live React instance does not throw. It also checks that the
 * pose-detection frame-processor plugin can be fetched by name and called with a camera frame.
 */
package com.calvivia.android

import android.media.Image
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.mrousavy.camera.frameprocessors.Frame
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry
import com.mrousavy.camera.frameprocessors.VisionCameraProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ReactPartsTest {
    @Test
    fun appMonitorModuleDropsEventsWhileNoReactInstanceIsActive() {
        val app = startApp()
        val modules = AppMonitorPackage().createNativeModules(BridgeReactContext(app))
        assertEquals(listOf("AppMonitorModule"), modules.map { it.name })
        // No assertion follows: these calls pass only if emitEvent drops the events quietly
        // instead of throwing.
        AppMonitorModule.emitEvent("onNativeDurationSelected", Arguments.createMap().apply { putInt("minutes", 5) })
        AppMonitorModule.emitEvent("onNativeOverlayDismissed", null)
    }

    @Test
    fun poseDetectionPluginIsRegisteredAndAnswersTheLandmarkList() {
        val app = startApp()
        val pkg = PoseDetectionFrameProcessorPluginPackage()
        assertTrue(pkg.createNativeModules(BridgeReactContext(app)).isEmpty())
        // Registration must already have happened by this point, because getPlugin returns null
        // for an unknown name and the !! would then throw.
        val plugin = FrameProcessorPluginRegistry.getPlugin("detectPose", VisionCameraProxy(), null)!!
        // A 640 by 480 image with no planes; the PoseDetector shown returns a pose with no
        // landmarks for any image, hence the empty list expected below.
        val image = object : Image() {
            override fun getFormat() = 35
            override fun getWidth() = 640
            override fun getHeight() = 480
            override fun getTimestamp() = 0L
            override fun getPlanes(): Array<Plane> = emptyArray()
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun close() {}
        }
        // Frame processors run on the camera's thread, not the main one.
        val result = Executors.newSingleThreadExecutor()
            .submit<Any?> { plugin.callback(Frame(image, Frame.Orientation.PORTRAIT), null) }.get()
        assertEquals(emptyList<Any>(), result)
    }
}
