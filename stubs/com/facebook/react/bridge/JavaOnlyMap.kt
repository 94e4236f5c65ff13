// Stand-in for React Native's JavaOnlyMap (React Native is served only as an AAR): a WritableMap
// kept in Java, as Arguments makes them here.
package com.facebook.react.bridge

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun putNull(key: String) { values[key] = null }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putMap(key: String, value: WritableMap?) { values[key] = value }

  override fun toHashMap(): HashMap<String, Any?> =
    HashMap(values.mapValues { (_, v) -> if (v is WritableMap) v.toHashMap() else v })
}
