package io.obnotor.calls

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat

/** Per-account cleanup of stored message threads, posted notifications and shortcuts. */
object AccountNotifications {
    private const val TAG = "AccountNotifications"

    /** Cancels every active notification whose group is one of [groups]. */
    private fun cancelGroups(context: Context, groups: Set<String>) {
        // Without a NotificationManager there is nothing to cancel, so the method returns quietly.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        for (notification in manager.activeNotifications) {
            val group = notification.notification.group
            // Ungrouped notifications are never cancelled here; a group must match one of the
            // given names exactly.
            if (group == null || !groups.contains(group)) continue
            // Both tag and id are passed, because a notification posted with a tag is matched only
            // by that pair.
            manager.cancel(notification.tag, notification.id)
        }
    }

    /**
     * Remove one account's persisted message threads and their visible
     * notifications, the notifications grouped under that account (plus the
     * shared "activity" group), and its published conversation shortcuts.
     * Failures are logged, not thrown.
     */
    fun clearAccount(context: Context, accountId: Long) {
        try {
            val manager = NotificationManagerCompat.from(context)
            // Only threads the store reports as removed get their notification cancelled. The id
            // is rebuilt from each thread's own scope.
            for (ch in ObnotorMessageStore.clearAccount(context, accountId)) {
                manager.cancel(ch.scope.notificationId(ch.channelId))
            }

            val groups = setOf(
                "acct:$accountId", "activity:$accountId", "activity")
            cancelGroups(context, groups)

            ConversationShortcuts.removeForAccount(context, accountId)
        } catch (t: Throwable) {
            Log.w(TAG, "clearing account $accountId failed", t)
        }
    }

    /**
     * Remove every persisted message thread and its visible notification.
     * Failures are logged, not thrown.
     */
    fun clearAll(context: Context) {
        try {
            val manager = NotificationManagerCompat.from(context)
            for (ch in ObnotorMessageStore.clearAll(context)) {
                manager.cancel(ch.scope.notificationId(ch.channelId))
            }
        } catch (t: Throwable) {
            Log.w(TAG, "clearing all stored threads failed", t)
        }
    }

}
