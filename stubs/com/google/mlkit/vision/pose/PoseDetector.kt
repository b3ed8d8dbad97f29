// Stand-in for ML Kit's pose detector. It runs no model: it finds no person in any image, so every
// pose it returns has no landmarks.
package com.google.mlkit.vision.pose

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions

class PoseDetector internal constructor(val options: PoseDetectorOptions) {
    fun process(image: InputImage): Task<Pose> = Tasks.forResult(Pose(emptyList()))
}
