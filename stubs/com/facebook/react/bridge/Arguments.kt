// Stand-in for React Native's Arguments (React Native is served only as an AAR): new maps for JS,
// kept in Java so the stand-in runtime hands them on as they are.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()

  private class JavaOnlyMap : LinkedHashMap<String, Any?>(), WritableMap {
    override fun putInt(key: String, value: Int) {
      put(key, value)
    }

    override fun putString(key: String, value: String?) {
      put(key, value)
    }
  }
}
