package com.calvivia.android

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import com.mrousavy.camera.frameprocessors.Frame
import com.mrousavy.camera.frameprocessors.FrameProcessorPlugin
import com.mrousavy.camera.frameprocessors.VisionCameraProxy

/**
 * Frame processor plugin: runs ML Kit's pose detector on a camera frame and hands JavaScript the
 * landmarks found, each with its type, position and in-frame likelihood.
 */
class PoseDetectionFrameProcessorPlugin(
    proxy: VisionCameraProxy,
    options: Map<String, Any>?
) : FrameProcessorPlugin() {

    companion object {
        const val NAME = "detectPose"
    }

    private val detector = PoseDetection.getClient(
        PoseDetectorOptions.Builder()
            .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
            .build()
    )

    /**
     * Frame processors run on the camera's own thread, so the detector's task is awaited here.
     */
    override fun callback(frame: Frame, arguments: Map<String, Any>?): Any {
        val image = InputImage.fromMediaImage(frame.image, frame.orientation.toDegrees())
        val pose = Tasks.await(detector.process(image))
        return pose.allPoseLandmarks.map { landmark ->
            mapOf(
                "type" to landmark.landmarkType,
                "x" to landmark.position.x.toDouble(),
                "y" to landmark.position.y.toDouble(),
                "inFrameLikelihood" to landmark.inFrameLikelihood.toDouble()
            )
        }
    }
}
