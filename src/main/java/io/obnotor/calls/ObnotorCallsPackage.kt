package io.obnotor.calls

import android.app.Application
import android.content.Context

import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

/**
 * Expo Modules package. Wires an application-lifecycle listener that applies the stored
 * WebRTC field trials when the application is created.
 */
class ObnotorCallsPackage : Package {
  /**
   * Returns exactly one listener; the context argument is unused, and onCreate's application is
   * used instead.
   */
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(object : ApplicationLifecycleListener {
      override fun onCreate(application: Application) {
        WebRTCFieldTrials.applyStored(application)
      }
    })
}
