package io.obnotor.calls

import android.content.Context

// Re-publishes the shortcuts once at least one missing avatar has been loaded.
internal class ShortcutAvatarPublisher(
        private val missing: List<String>,
        private val ctx: Context,
        private val scope: AccountScope,
        private val items: List<ConversationShortcut>
) : Runnable {
    override fun run() {
        var got = 0
        // Every id is tried, even after one succeeds. An empty list never publishes.
        for (id in missing) {
            if (AvatarLoader.loadBitmap(ctx, id) != null) got++
        }
        // Publishes only if at least one avatar loaded. If none did, republishing would change
        // nothing.
        if (got > 0) {
            try {
                ObnotorCallsModule.publish(ctx, scope, items)
            } catch (_: Throwable) {
                // best-effort
            }
        }
    }
}
