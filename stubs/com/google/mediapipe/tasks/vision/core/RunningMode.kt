// Stand-in for MediaPipe Tasks' RunningMode (served only as an AAR).
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { VIDEO }
