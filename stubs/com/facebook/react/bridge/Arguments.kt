// Stand-in for React Native's Arguments (React Native is served only as an AAR): makes the maps
// handed to JS.
package com.facebook.react.bridge

import android.os.Bundle

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  /** The bundle's values as a map: strings, booleans, numbers (as doubles), bundles, nulls. */
  @JvmStatic
  fun fromBundle(bundle: Bundle): WritableMap = createMap().apply {
    for (key in bundle.keySet()) {
      when (@Suppress("DEPRECATION") val value = bundle.get(key)) {
        null -> putNull(key)
        is String -> putString(key, value)
        is Boolean -> putBoolean(key, value)
        is Number -> putDouble(key, value.toDouble())
        is Bundle -> putMap(key, fromBundle(value))
        else -> throw IllegalArgumentException("Could not convert ${value.javaClass}")
      }
    }
  }
}
