/*
 * Ignores its arguments and returns null, with no other effect.
 */
package io.obnotor.calls

import kotlin.jvm.functions.Function1

class NullResultFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(objects: Array<Any?>): Any? {
    return null
  }
}
