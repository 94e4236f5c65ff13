// Part of the Play Core in-app update stand-in: what a check says of an update.
package com.google.android.play.core.install.model

object UpdateAvailability {
  const val UPDATE_NOT_AVAILABLE = 1
  const val UPDATE_AVAILABLE = 2
  const val DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3
}
