// Stand-in for ML Kit's pose landmark: its type, position in the image and in-frame likelihood.
package com.google.mlkit.vision.pose

import android.graphics.PointF

class PoseLandmark(val landmarkType: Int, val position: PointF, val inFrameLikelihood: Float)
