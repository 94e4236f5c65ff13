package io.obnotor.calls

import kotlin.jvm.functions.Function1

class RejectRingingFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(objects: Array<Any?>): Any? {
    // Argument 0 must be a non-null String, or this cast throws.
    val displayName = objects.get(0) as String
    return ObnotorCallsBridge.rejectRinging(displayName)
  }
}
