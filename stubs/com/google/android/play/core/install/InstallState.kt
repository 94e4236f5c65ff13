// Part of the Play Core in-app update stand-in: an update's install state, as listeners get it.
package com.google.android.play.core.install

class InstallState(private val status: Int, private val bytes: Long, private val total: Long) {
  fun installStatus() = status

  fun bytesDownloaded() = bytes

  fun totalBytesToDownload() = total
}

fun interface InstallStateUpdatedListener {
  fun onStateUpdate(state: InstallState)
}
