/*
 * Bridges Google Play in-app updates to JavaScript. One lazily created update manager carries a
 * registered install-state listener that turns download progress into onInstallState events until
 * the module is destroyed. "check" caches the latest update info and "start" uses it up, so every
 * "start" needs a successful "check" before it. "installer" separately reports which package
 * installed the app.
 */
package io.obnotor.storeupdate

import android.app.Activity
import android.os.Build
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Google Play in-app updates: checks availability, starts an immediate (1) or
// flexible (0) update flow and completes a downloaded update. Resolves the
// "unknown" result when no update manager can be created or the check fails.
class ObnotorStoreUpdateModule : Module() {
  private var manager: AppUpdateManager? = null
  /**
   * Set by each successful check and cleared when start launches a flow.
   */
  private var lastInfo: AppUpdateInfo? = null

  /**
   * Kept as one instance so OnDestroy unregisters the same object that manager() registered.
   */
  private val listener = InstallStateUpdatedListener { s -> onInstallState(s) }

  override fun definition() = ModuleDefinition {
    Name("ObnotorStoreUpdate")
    Events("onInstallState")

    OnDestroy {
      // Unregistering before dropping the reference stops Play from calling back into a destroyed
      // module. A later manager() call would create and register a new manager.
      manager?.unregisterListener(listener)
      manager = null
    }

    SyncFunction("installer") {
      try {
        // A missing context, no recorded installer and any exception all return "", so callers
        // cannot tell these cases apart.
        val ctx = (appContext.reactContext?.applicationContext) ?: return@SyncFunction ""
        val pm = ctx.packageManager
        // Covers the deprecated getInstallerPackageName, which runs only below API level R.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          pm.getInstallSourceInfo(ctx.packageName).installingPackageName ?: ""
        } else {
          pm.getInstallerPackageName(ctx.packageName) ?: ""
        }
      } catch (e: Exception) {
        ""
      }
    }

    AsyncFunction("check") { promise: Promise ->
      val m = manager() ?: run {
        promise.resolve(unknown())
        return@AsyncFunction
      }
      // Both outcomes of the Play task resolve the promise. A failure yields the unknown map
      // rather than a rejection.
      m.appUpdateInfo
        .addOnSuccessListener { info ->
          lastInfo = info
          promise.resolve(
            mapOf(
              "availability" to
                when (info.updateAvailability()) {
                  UpdateAvailability.UPDATE_AVAILABLE -> "available"
                  UpdateAvailability.UPDATE_NOT_AVAILABLE -> "none"
                  UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> "in_progress"
                  else -> "unknown"
                },
              "versionCode" to info.availableVersionCode(),
              "immediateAllowed" to info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE),
              "flexibleAllowed" to info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE),
              "installStatus" to info.installStatus(),
              "priority" to info.updatePriority(),
            ),
          )
        }
        .addOnFailureListener { _ -> promise.resolve(unknown()) }
    }

    AsyncFunction("start") { mode: String, promise: Promise ->
      val m = manager()
      val activity = appContext.currentActivity
      val info = lastInfo
      if (m == null || activity == null || info == null) {
        promise.resolve("unavailable")
        return@AsyncFunction
      }
      // Any mode other than "immediate" selects the flexible flow.
      val type = if (mode == "immediate") AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
      if (!info.isUpdateTypeAllowed(type)) {
        promise.resolve("unavailable")
        return@AsyncFunction
      }
      // Cleared before the flow is launched, so a failed or repeated start cannot reuse the same
      // info without a fresh check.
      lastInfo = null
      try {
        // The task completes with the activity result code. RESULT_OK maps to "accepted" and any
        // other code, such as a cancel, maps to "declined".
        val result = m.startUpdateFlow(info, activity, AppUpdateOptions.newBuilder(type).build())
        result
          .addOnSuccessListener { code -> promise.resolve(if (code == Activity.RESULT_OK) "accepted" else "declined") }
          .addOnFailureListener { _ -> promise.resolve("unavailable") }
      } catch (e: Exception) {
        // A synchronous throw from startUpdateFlow is reported the same way as a task failure.
        promise.resolve("unavailable")
      }
    }.runOnQueue(Queues.MAIN)

    // Only this function rejects; a missing manager still resolves with null.
    AsyncFunction("complete") { promise: Promise ->
      val m = manager()
      if (m == null) {
        promise.resolve(null)
        return@AsyncFunction
      }
      m.completeUpdate()
        .addOnSuccessListener { promise.resolve(null) }
        .addOnFailureListener { e -> promise.reject("ERR_STORE_UPDATE", "Play could not install the update", e) }
    }
  }

  private fun onInstallState(s: InstallState) {
    // The Long byte counts are sent as Doubles.
    sendEvent(
      "onInstallState",
      mapOf("status" to s.installStatus(), "bytes" to s.bytesDownloaded().toDouble(), "total" to s.totalBytesToDownload().toDouble()),
    )
  }

  /**
   * Returns the cached manager or creates and caches one. It returns null only when there is no
   * React context, which each caller maps to its own fallback.
   */
  private fun manager(): AppUpdateManager? {
    manager?.let { return it }
    val ctx = appContext.reactContext?.applicationContext ?: return null
    return AppUpdateManagerFactory.create(ctx).also {
      it.registerListener(listener)
      manager = it
    }
  }

  /**
   * Uses the same keys as a successful check, with zero or false values, so JavaScript sees one
   * shape either way.
   */
  private fun unknown(): Map<String, Any> =
    mapOf(
      "availability" to "unknown",
      "versionCode" to 0,
      "immediateAllowed" to false,
      "flexibleAllowed" to false,
      "installStatus" to 0,
      "priority" to 0,
    )
}
