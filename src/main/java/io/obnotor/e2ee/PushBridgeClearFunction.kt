/*
 * Accepts an argument array and returns Unit without reading the array.
 */
package io.obnotor.e2ee

internal class PushBridgeClearFunction : Function1<Array<Any?>, Unit> {
  override operator fun invoke(args: Array<Any?>): Unit = Unit
}
