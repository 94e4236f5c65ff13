package io.obnotor.camerafx

/**
 * Rings of the 478-point face mesh, as MediaPipe's face mesh numbers its points, each in drawing
 * order. `left` is the subject's left, the side of [FaceLandmarkerEngine.EYE_L].
 */
object FxFaceContours {
    val leftEye = intArrayOf(263, 249, 390, 373, 374, 380, 381, 382, 362, 398, 384, 385, 386, 387, 388, 466)
    val rightEye = intArrayOf(33, 7, 163, 144, 145, 153, 154, 155, 133, 173, 157, 158, 159, 160, 161, 246)
    val leftBrow = intArrayOf(300, 293, 334, 296, 336, 285, 295, 282, 283, 276)
    val rightBrow = intArrayOf(70, 63, 105, 66, 107, 55, 65, 52, 53, 46)
    val lips = intArrayOf(61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0, 37, 39, 40, 185)
    val mouth = intArrayOf(78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13, 82, 81, 80, 191)
    val oval = intArrayOf(
        10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378, 400, 377,
        152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109,
    )
}
