// Stand-in for MediaPipe Tasks' Category (served only as an AAR): a named score.
package com.google.mediapipe.tasks.components.containers

class Category private constructor(private val score: Float, private val categoryName: String) {
  fun score() = score

  fun categoryName() = categoryName

  companion object {
    @JvmStatic fun create(score: Float, index: Int, categoryName: String, displayName: String) = Category(score, categoryName)
  }
}
