/*
 * Ignores its arguments, stops the ringtone through RingtonePlayer.stop, then returns Unit.
 */
package io.obnotor.calls

import kotlin.jvm.functions.Function1

class StopRingtoneFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(objects: Array<Any?>): Any? {
    RingtonePlayer.stop()
    return Unit
  }
}
