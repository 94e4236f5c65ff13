/*
 * Casts arguments at indexes 2, 1 and 0 to String, in that order, so the first bad value found
 * decides which cast throws; otherwise it returns false.
 */
package io.obnotor.e2ee

internal class PushBridgePutSessionFunction : Function1<Array<Any?>, Boolean> {
  override operator fun invoke(args: Array<Any?>): Boolean {
    val first = args[0]
    val second = args[1]
    val third = args[2] as String
    val secondText = second as String
    val firstText = first as String
    return false
  }
}
