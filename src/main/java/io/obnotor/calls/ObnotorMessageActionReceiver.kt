package io.obnotor.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles native message-notification actions.
 *
 * - MESSAGE_DISMISSED (notification swiped away): delete the stored
 *   conversation.
 * - MARK_READ: post a read receipt, then dismiss the notification.
 */
class ObnotorMessageActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Without a channel id there is nothing to mark read or clear, so the action is dropped.
    val channelId = intent.getStringExtra("obnotor_channel_id") ?: return
    val messageId = intent.getStringExtra("obnotor_message_id").orEmpty()
    val accountId = if (intent.hasExtra("obnotor_account_id")) {
      // A missing or non-positive account id becomes null, which selects the LEGACY scope below.
      intent.getLongExtra("obnotor_account_id", 0L).takeIf { it > 0L }
    } else {
      null
    }
    // The account scope this notification belongs to; its stored messages are
    // keyed by it, so this is what to clear or mark read under.
    val scope = accountId
      ?.let { AccountScope.scopedTo(it, ObnotorAuthStore.byId(context.applicationContext, it)?.label) }
      ?: AccountScope.LEGACY

    when (intent.action) {
      "io.obnotor.calls.MARK_READ" -> {
        // messageId may be empty here when the extra was absent; accountId may be null.
        MessageNotifier.postReadReceipt(context.applicationContext, channelId, messageId, accountId)
        // Dismiss uses the same scope as the store, so it finds the notification stored for this
        // account.
        MessageNotifier.dismiss(context.applicationContext, channelId, scope)
      }
      "io.obnotor.calls.MESSAGE_DISMISSED" -> {
        ObnotorMessageStore.clear(context.applicationContext, scope, channelId)
      }
    }
  }
}
