/*
 * Casts the first argument to String and returns false.
 */
package io.obnotor.e2ee

internal class PushBridgeSetPickleKeyFunction : Function1<Array<Any?>, Boolean> {
  override operator fun invoke(args: Array<Any?>): Boolean {
    val value = args[0] as String
    return false
  }
}
