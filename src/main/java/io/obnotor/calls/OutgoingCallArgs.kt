/*
 * An Expo record holding an outgoing call's id, callee name and kind, which defaults to audio.
 */
package io.obnotor.calls

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class OutgoingCallArgs : Record {
  @Field var callId: String = ""

  @Field var calleeName: String = ""

  @Field var kind: String = "audio"
}
