/*
 * Ignores its arguments and returns the current WebRTCFieldTrials.applied value.
 */
package io.obnotor.calls

import kotlin.jvm.functions.Function1

class GetAppliedFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(objects: Array<Any?>): Any? {
    return WebRTCFieldTrials.applied
  }
}
