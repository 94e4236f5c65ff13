package io.obnotor.camerafx

/**
 * File-private, so it is visible only inside GlCameraView.kt.
 */
private const val TRYON_SHADOW_SOFT = 0.014f

private const val TRYON_SHADOW_DROP = 0.02f
