// Stand-in for ML Kit's pose detector options: the detector mode.
package com.google.mlkit.vision.pose.defaults

class PoseDetectorOptions private constructor(val detectorMode: Int) {
    companion object {
        const val STREAM_MODE = 1
    }

    class Builder {
        private var detectorMode = STREAM_MODE

        fun setDetectorMode(mode: Int): Builder = apply { detectorMode = mode }

        fun build(): PoseDetectorOptions = PoseDetectorOptions(detectorMode)
    }
}
