// Stand-in for MediaPipe Tasks' BaseOptions and Delegate (served only as an AAR).
package com.google.mediapipe.tasks.core

import java.nio.ByteBuffer

enum class Delegate { CPU, GPU }

class BaseOptions private constructor(private val modelAssetPath: String?, internal val modelAssetBuffer: ByteBuffer?, private val delegate: Delegate) {
  class Builder internal constructor() {
    private var path: String? = null
    private var buffer: ByteBuffer? = null
    private var delegate = Delegate.CPU

    fun setModelAssetPath(path: String) = apply { this.path = path }

    fun setModelAssetBuffer(buffer: ByteBuffer) = apply { this.buffer = buffer }

    fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }

    /**
     * This stub builds without checking that one model source is set, unlike MediaPipe, which
     * throws.
     */
    fun build() = BaseOptions(path, buffer, delegate)
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}
