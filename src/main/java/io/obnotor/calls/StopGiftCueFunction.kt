/*
 * Ignores its arguments, stops all cues through GiftCuePlayer.stopAll, then returns Unit.
 */
package io.obnotor.calls

import kotlin.jvm.functions.Function1

class StopGiftCueFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(objects: Array<Any?>): Any? {
    GiftCuePlayer.stopAll()
    return Unit
  }
}
