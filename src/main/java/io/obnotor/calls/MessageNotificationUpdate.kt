package io.obnotor.calls

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** A new preview line for one message of a posted chat notification. */
class MessageNotificationUpdate : Record {
  @Field var channelId: String = ""

  @Field var messageId: String = ""

  @Field var body: String = ""
}
