/*
 * Ignores its arguments and returns the current NeuralVoice.counters value.
 */
package io.obnotor.calls

import kotlin.jvm.functions.Function1

class GetCountersFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(objects: Array<Any?>): Any? {
    return NeuralVoice.counters
  }
}
