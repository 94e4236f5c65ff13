package io.obnotor.calls

import android.content.Intent

/**
 * Captures the chat a share launch targeted (through its shortcut id) so it can be consumed once.
 */
object ShareTarget {
  @Volatile private var shortcutId: String? = null
  /**
   * Once any intent has been observed, consume no longer reads the activity intent, so one launch
   * is reported at most once.
   */
  @Volatile private var observed = false

  /**
   * The chat a share launch targeted, or null for any other launch or a share without a
   * shortcut id.
   */
  private fun read(intent: Intent?): String? {
    if (intent == null) return null
    if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return null
    // A blank shortcut id is treated like a missing one.
    return intent
      .getStringExtra("android.intent.extra.shortcut.ID")
      ?.takeIf { it.isNotBlank() }
      ?.let { AccountScope.channelIdOfShortcutId(it) }
  }

  /**
   * Returns the captured chat id and clears it, so it is only ever reported once. Observes
   * [activityIntent] first when nothing has been observed yet.
   */
  fun consume(activityIntent: Intent?): String? {
    if (!observed) observe(activityIntent)
    val id = shortcutId
    shortcutId = null
    return id
  }

  /** Records the target of [intent], replacing any earlier capture. */
  fun observe(intent: Intent?) {
    observed = true
    // A later non-share intent clears an earlier capture.
    shortcutId = read(intent)
  }
}
