// Stand-in for ML Kit's pose detection entry point: hands out a detector for the given options.
package com.google.mlkit.vision.pose

import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions

object PoseDetection {
    @JvmStatic
    fun getClient(options: PoseDetectorOptions): PoseDetector = PoseDetector(options)
}
