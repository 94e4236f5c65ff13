// Part of the Play Core in-app update stand-in: the update types a flow can take.
package com.google.android.play.core.install.model

object AppUpdateType {
  const val FLEXIBLE = 0
  const val IMMEDIATE = 1
}
