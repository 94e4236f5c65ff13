// Stand-in for React Native's JavaOnlyMap (React Native is served only as an AAR): a WritableMap
// kept in Java, as Arguments makes them here; a promise hands it to JS as an object.
package com.facebook.react.bridge

class JavaOnlyMap : LinkedHashMap<String, Any?>(), WritableMap {
  override fun putNull(key: String) { this[key] = null }
  override fun putBoolean(key: String, value: Boolean) { this[key] = value }
  override fun putInt(key: String, value: Int) { this[key] = value }
  override fun putDouble(key: String, value: Double) { this[key] = value }
  override fun putString(key: String, value: String?) { this[key] = value }
  override fun putMap(key: String, value: WritableMap?) { this[key] = value }

  override fun toHashMap(): HashMap<String, Any?> =
    HashMap(mapValues { (_, v) -> if (v is WritableMap) v.toHashMap() else v })
}
