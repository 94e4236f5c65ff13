/*
 * Ignores its argument array and returns whatever ObnotorCallsBridge.consumeLaunchAnswer yields.
 */
package io.obnotor.calls

import kotlin.jvm.functions.Function1

class ConsumeLaunchAnswerFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(objects: Array<Any?>): Any? {
    return ObnotorCallsBridge.consumeLaunchAnswer()
  }
}
