// Stand-in for react-native-vision-camera's proxy, which that library hands to each plugin it
// creates; nothing of it is called here.
package com.mrousavy.camera.frameprocessors

class VisionCameraProxy
