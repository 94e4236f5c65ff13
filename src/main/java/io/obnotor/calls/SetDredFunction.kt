/*
 * Casts the first argument to Boolean, passes it to NeuralVoice.setDredForEveryEncoder and returns
 * that result.
 */
package io.obnotor.calls

import kotlin.jvm.functions.Function1

class SetDredFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(objects: Array<Any?>): Any? {
    val enabled = objects.get(0) as Boolean
    return NeuralVoice.setDredForEveryEncoder(enabled)
  }
}
