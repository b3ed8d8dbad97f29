// Stand-in for react-native-vision-camera's camera frame: the camera image and its orientation.
package com.mrousavy.camera.frameprocessors

import android.media.Image

class Frame(val image: Image, val orientation: Orientation) {
    enum class Orientation(private val degrees: Int) {
        PORTRAIT(0), LANDSCAPE_RIGHT(90), PORTRAIT_UPSIDE_DOWN(180), LANDSCAPE_LEFT(270);

        fun toDegrees(): Int = degrees
    }
}
