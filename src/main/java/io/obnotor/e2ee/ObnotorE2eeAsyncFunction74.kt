/*
 * Takes an argument array and a promise and casts the first argument to String, so a missing or
 * non-String value throws.
 */
package io.obnotor.e2ee

import expo.modules.kotlin.Promise

internal class ObnotorE2eeAsyncFunction74 : Function2<Array<Any?>, Promise, Unit> {
  override operator fun invoke(args: Array<Any?>, promise: Promise) {
    val value = args[0] as String
  }
}
