// Stand-in for react-native-vision-camera's frame-processor plugin base class: called with each
// camera frame, it returns what JavaScript receives.
package com.mrousavy.camera.frameprocessors

abstract class FrameProcessorPlugin {
    abstract fun callback(frame: Frame, arguments: Map<String, Any>?): Any?
}
