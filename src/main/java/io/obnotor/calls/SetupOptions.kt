/*
 * An Expo record of setup options. Omitted fields keep their defaults: video on, recents off.
 */
package io.obnotor.calls

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class SetupOptions : Record {
  @Field var includesCallsInRecents: Boolean = false

  @Field var appName: String = ""

  @Field var supportsVideo: Boolean = true
}
