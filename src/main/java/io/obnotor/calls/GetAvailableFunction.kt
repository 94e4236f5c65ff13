/*
 * Ignores its arguments and returns the current NeuralVoice.available value.
 */
package io.obnotor.calls

import kotlin.jvm.functions.Function1

class GetAvailableFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(objects: Array<Any?>): Any? {
    return NeuralVoice.available
  }
}
