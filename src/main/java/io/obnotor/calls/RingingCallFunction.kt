/*
 * Casts the first argument to a call id string and returns ObnotorCallsBridge.ringingCall for it.
 */
package io.obnotor.calls

import kotlin.jvm.functions.Function1

class RingingCallFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(objects: Array<Any?>): Any? {
    val callId = objects.get(0) as String
    return ObnotorCallsBridge.ringingCall(callId)
  }
}
