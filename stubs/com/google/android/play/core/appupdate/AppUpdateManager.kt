// Stand-in for Play Core in-app updates (served only as an AAR). The manager is the store's one
// for the app (testing/FakeAppUpdateManager): it answers that no update is available; only a
// test's own call sets an update, the user's answer to the flow or the install states.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import java.util.WeakHashMap

interface AppUpdateManager {
  val appUpdateInfo: Task<AppUpdateInfo>

  fun registerListener(listener: InstallStateUpdatedListener)

  fun unregisterListener(listener: InstallStateUpdatedListener)

  /** Shows the store's update screen; the task gives the activity result of the user's answer. */
  fun startUpdateFlow(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions): Task<Int>

  /** Installs a downloaded update. */
  fun completeUpdate(): Task<Void?>
}

object AppUpdateManagerFactory {
  private val managers = WeakHashMap<Context, AppUpdateManager>()

  /** The store keeps one state per app, so every call for one application gives one manager. */
  fun create(context: Context): AppUpdateManager =
    synchronized(managers) { managers.getOrPut(context.applicationContext) { FakeAppUpdateManager(context.applicationContext) } }
}

/** The store's answer to a check; availability 1 none, 2 available; update types 0 flexible, 1 immediate. */
class AppUpdateInfo internal constructor(
  private val availability: Int,
  private val versionCode: Int,
  private val allowedTypes: Set<Int>,
  private val status: Int,
) {
  fun updateAvailability() = availability

  fun availableVersionCode() = versionCode

  fun isUpdateTypeAllowed(type: Int) = type in allowedTypes

  fun installStatus() = status

  /** This store sets no priorities. */
  fun updatePriority() = 0
}

class AppUpdateOptions private constructor(private val type: Int) {
  fun appUpdateType() = type

  class Builder internal constructor(private val type: Int) {
    fun build() = AppUpdateOptions(type)
  }

  companion object {
    @JvmStatic
    fun newBuilder(appUpdateType: Int) = Builder(appUpdateType)
  }
}
