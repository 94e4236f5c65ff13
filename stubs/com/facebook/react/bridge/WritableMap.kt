// Stand-in for React Native's WritableMap (React Native is served only as an AAR): a map that a
// promise hands to JS as an object.
package com.facebook.react.bridge

interface WritableMap {
  fun putInt(key: String, value: Int)

  fun putString(key: String, value: String?)
}
