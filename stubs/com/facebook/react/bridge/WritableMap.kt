// Stand-in for React Native's WritableMap (React Native is served only as an AAR): a map handed
// to JS.
package com.facebook.react.bridge

interface WritableMap {
  fun putNull(key: String)
  fun putBoolean(key: String, value: Boolean)
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun putString(key: String, value: String?)
  fun putMap(key: String, value: WritableMap?)
  fun toHashMap(): HashMap<String, Any?>
}
