// Stand-in for React Native's HeadlessJsTaskConfig (React Native is served only as an AAR): a JS
// task to run without UI, its data, timeout, and whether it may run while the app is in front.
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  private val timeout: Long,
  private val isAllowedInForeground: Boolean,
)
