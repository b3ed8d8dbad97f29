// Stand-in for ML Kit's detected pose: the landmarks found in one image.
package com.google.mlkit.vision.pose

class Pose(val allPoseLandmarks: List<PoseLandmark>)
