/*
 * Expo record holding the in-call media kind, "audio" unless set.
 */
package io.obnotor.calls

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class InCallAudioOptions : Record {
  @Field
  var media: String = "audio"
}
