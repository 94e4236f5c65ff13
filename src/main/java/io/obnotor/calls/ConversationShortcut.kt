package io.obnotor.calls

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * One conversation as handed over through an Expo record. [avatarUrl] is an
 * absolute, fetchable URL.
 */
class ConversationShortcut : Record {
  /**
   * Fields default to empty strings. An empty avatarUrl makes AvatarLoader return null without any
   * network access.
   */
  @Field var channelId: String = ""

  /** Display name of the conversation. */
  @Field var title: String = ""

  /** Absolute avatar URL (empty when the conversation has no avatar). */
  @Field var avatarUrl: String = ""
}
