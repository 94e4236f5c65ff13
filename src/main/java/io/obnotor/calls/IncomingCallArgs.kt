/*
 * Expo record for an incoming call; unset fields stay empty, with kind defaulting to "audio".
 */
package io.obnotor.calls

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class IncomingCallArgs : Record {
  @Field
  var callId: String = ""

  @Field
  var callerName: String = ""

  /** Call kind, `"audio"` by default. */
  @Field
  var kind: String = "audio"
}
