// Part of the Play Core in-app update stand-in: the store's side for one app. No update is
// available until a test calls setUpdateAvailable; the flow waits for the user's answer
// (userAcceptsUpdate) and the download moves only when a test says so.
package com.google.android.play.core.appupdate.testing

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.CopyOnWriteArrayList

// Install statuses
private const val PENDING = 1
private const val DOWNLOADING = 2
private const val INSTALLING = 3
private const val DOWNLOADED = 11

class FakeAppUpdateManager(@Suppress("UNUSED_PARAMETER") context: Context) : AppUpdateManager {
  private val listeners = CopyOnWriteArrayList<InstallStateUpdatedListener>()
  private var versionCode = 0
  private var allowedTypes = emptySet<Int>()
  private var status = 0
  private var bytes = 0L
  private var total = 0L
  private var flow: Task<Int>? = null

  override val appUpdateInfo: Task<AppUpdateInfo>
    get() = Task<AppUpdateInfo>().apply { setResult(AppUpdateInfo(if (versionCode == 0) UpdateAvailability.UPDATE_NOT_AVAILABLE else UpdateAvailability.UPDATE_AVAILABLE, versionCode, allowedTypes, status)) }

  override fun registerListener(listener: InstallStateUpdatedListener) {
    listeners += listener
  }

  override fun unregisterListener(listener: InstallStateUpdatedListener) {
    listeners -= listener
  }

  override fun startUpdateFlow(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions): Task<Int> =
    Task<Int>().also {
      if (info.isUpdateTypeAllowed(options.appUpdateType())) flow = it
      else it.setException(IllegalStateException("Update type ${options.appUpdateType()} is not allowed"))
    }

  override fun completeUpdate(): Task<Void?> = Task<Void?>().apply {
    // This stub fails with an IllegalStateException, while Play Core's FakeAppUpdateManager fails
    // with an InstallException carrying ERROR_INVALID_REQUEST.
    if (status != DOWNLOADED) return@apply setException(IllegalStateException("No downloaded update to install"))
    setStatus(INSTALLING)
    setResult(null)
  }

  /** The store offers [availableVersionCode], installable as [allowedUpdateType] (0 flexible, 1 immediate). */
  fun setUpdateAvailable(availableVersionCode: Int, allowedUpdateType: Int) {
    versionCode = availableVersionCode
    allowedTypes = setOf(allowedUpdateType)
  }

  fun userAcceptsUpdate() {
    flow?.setResult(Activity.RESULT_OK)
    flow = null
    setStatus(PENDING)
  }

  fun setTotalBytesToDownload(totalBytes: Long) {
    total = totalBytes
  }

  fun downloadStarts() = setStatus(DOWNLOADING)

  fun downloadCompletes() {
    bytes = total
    setStatus(DOWNLOADED)
  }

  private fun setStatus(installStatus: Int) {
    status = installStatus
    val state = InstallState(installStatus, bytes, total)
    listeners.forEach { it.onStateUpdate(state) }
  }
}
