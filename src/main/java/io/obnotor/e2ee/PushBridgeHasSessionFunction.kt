/*
 * Casts the first two arguments to String, so fewer than two elements or a non-String value
 * throws; otherwise it returns false.
 */
package io.obnotor.e2ee

internal class PushBridgeHasSessionFunction : Function1<Array<Any?>, Boolean> {
  override operator fun invoke(args: Array<Any?>): Boolean {
    val first = args[0]
    val second = args[1] as String
    val firstText = first as String
    return false
  }
}
