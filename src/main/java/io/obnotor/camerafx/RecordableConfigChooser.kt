package io.obnotor.camerafx

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.util.Log
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay

/**
 * Picks an EGL config for the camera view: a recordable RGBA8 config first, then plain
 * RGBA8, then RGB8, each with a 16-bit depth buffer and ES2 rendering. A fallback is
 * logged as a warning.
 */
internal class RecordableConfigChooser : GLSurfaceView.EGLConfigChooser {
  override fun chooseConfig(egl: EGL10, display: EGLDisplay): EGLConfig {
    // Tried in order of preference.
    val tiers = listOf(
      "recordable rgba8"
        to intArrayOf(EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
        EGL10.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL_RECORDABLE_ANDROID, EGL14.EGL_TRUE, EGL14.EGL_NONE),
      "rgba8"
        to intArrayOf(EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
        EGL10.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE),
      "rgb8"
        to intArrayOf(EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
        EGL10.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE),
    )
    // The search stops at the first tier that returns a config, and later tiers are not queried.
    for ((label, attrs) in tiers) {
      // Only one slot is requested, so just the first config that EGL sorts best is taken.
      val configs = arrayOfNulls<EGLConfig>(1)
      val numConfigs = IntArray(1)
      // eglChooseConfig can succeed with zero matches, so the count must be checked as well as the
      // result.
      if (egl.eglChooseConfig(display, attrs, configs, 1, numConfigs) && numConfigs[0] > 0) {
        configs[0]?.let {
          // This compares the tier label string, so renaming the first tier would make every pick
          // log a warning.
          if (label != "recordable rgba8") {
            Log.w("obnotor-camera-fx", "view context: EGL config '$label'")
          }
          return it
        }
      }
    }
    // This is reached only when none of the three tiers yields a config.
    throw IllegalStateException("no EGL config for the camera view")
  }

  private companion object {
    // Same value as EGLExt.EGL_RECORDABLE_ANDROID.
    const val EGL_RECORDABLE_ANDROID = 0x3142
  }
}
