package io.obnotor.calls

import android.media.AudioDeviceInfo

/**
 * Private compile-time constant naming the phone account, visible only in this file.
 */
private const val PHONE_ACCOUNT_ID = "obnotor-calls"

// Wired, USB and Bluetooth headset audio routes.
private val HEADSET_TYPES = setOf(
  AudioDeviceInfo.TYPE_WIRED_HEADSET,
  AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
  AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
  AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
  AudioDeviceInfo.TYPE_USB_HEADSET,
  AudioDeviceInfo.TYPE_BLE_HEADSET
)
