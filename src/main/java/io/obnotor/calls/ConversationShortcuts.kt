package io.obnotor.calls

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * Publishes conversation shortcuts so DMs and groups can show up in the
 * system share sheet.
 *
 * Shortcut ids are namespaced per [AccountScope], so chats of different
 * accounts do not overwrite each other in the single dynamic-shortcut store.
 */
object ConversationShortcuts {
  /** Category that marks a shortcut as a share target. */
  const val SHARE_CATEGORY = "io.obnotor.category.SHARE_TARGET"

  /** Upper bound on conversation shortcuts published at once. */
  const val MAX = 8
  private const val TAG = "ConversationShortcuts"
  private const val ACTIVITY_RANK = 1000

  /**
   * Builds a long-lived conversation shortcut. The id and the Person key are the same scoped id,
   * so one channel in two accounts gives two separate shortcuts.
   */
  fun build(
    context: Context,
    scope: AccountScope,
    channelId: String,
    title: String,
    icon: IconCompat?,
    shareable: Boolean = true
  ): ShortcutInfoCompat {
    // An empty title falls back to "Chat", so the label and the Person name are never empty.
    val name = title.ifEmpty { "Chat" }
    val shortcutId = scope.shortcutId(channelId)
    val person = Person.Builder()
      .setName(name)
      .setKey(shortcutId)
      .setIcon(icon)
      .build()
    val builder = ShortcutInfoCompat.Builder(context, shortcutId)
      .setShortLabel(name)
      .setLongLived(true)
      .setPerson(person)
      .setCategories(if (shareable) setOf(SHARE_CATEGORY) else emptySet())
      .setIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(scope.chatLink(channelId)))
          .setPackage(context.packageName)
      )
    // With a null icon the shortcut has no icon set.
    icon?.let { builder.setIcon(it) }
    return builder.build()
  }

  /** Capped to what this device allows per activity; 4 if the query fails. */
  private fun capacity(context: Context): Int =
    try {
      // The device limit can be lower than MAX. For example, a limit of 5 gives 5 and a limit of
      // 15 gives 8.
      minOf(MAX, ShortcutManagerCompat.getMaxShortcutCountPerActivity(context))
    } catch (e: Exception) {
      Log.w(TAG, "getMaxShortcutCountPerActivity failed", e)
      4
    }

  /**
   * Removes every dynamic shortcut, then disables pinned share shortcuts
   * whose link carries no `as` parameter.
   */
  fun clearAll(context: Context) {
    try {
      // Cached shortcuts are queried along with dynamic ones, so removal by id reaches both.
      val dynamic = ShortcutManagerCompat.getShortcuts(
        context,
        ShortcutManagerCompat.FLAG_MATCH_DYNAMIC or ShortcutManagerCompat.FLAG_MATCH_CACHED
      )
      val all = dynamic.map { it.id }
      if (all.isNotEmpty()) {
        ShortcutManagerCompat.removeDynamicShortcuts(context, all)
      }
      ShortcutManagerCompat.removeAllDynamicShortcuts(context)
    } catch (e: Exception) {
      Log.w(TAG, "removing dynamic shortcuts failed", e)
    }
    // This runs in its own try, so a failure above still lets pinned shortcuts be disabled.
    try {
      // Pinned shortcuts cannot be removed, only disabled. Only share-category ones whose link has
      // no `as` parameter are matched.
      val pinned = ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED)
        .filter { info ->
          info.categories?.contains(SHARE_CATEGORY) == true && info.intent.data?.getQueryParameter("as") == null
        }
      if (pinned.isNotEmpty()) {
        ShortcutManagerCompat.disableShortcuts(context, pinned.map { it.id }, null)
      }
    } catch (e: Exception) {
      Log.w(TAG, "disabling pinned shortcuts failed", e)
    }
  }

  /** Add (or update) a single shortcut: used when a DM/group is opened. */
  fun push(
    context: Context,
    scope: AccountScope,
    channelId: String,
    title: String,
    icon: IconCompat?,
    shareable: Boolean = true
  ) {
    try {
      ShortcutManagerCompat.pushDynamicShortcut(
        context,
        build(
          context,
          scope,
          channelId,
          title,
          icon,
          shareable
        )
      )
    } catch (e: Exception) {
      Log.w(TAG, "pushDynamicShortcut failed", e)
    }
  }

  /**
   * Pushes a shortcut that opens [link] rather than a conversation. The id
   * is namespaced under the account scope like the conversation shortcuts.
   */
  fun pushActivity(
    context: Context,
    scope: AccountScope,
    key: String,
    title: String,
    icon: IconCompat?,
    link: android.net.Uri
  ) {
    try {
      // An empty title falls back to "Kestrel".
      val name = title.ifEmpty { "Kestrel" }
      val shortcutId = scope.shortcutId(key)
      val person = Person.Builder()
        .setName(name)
        .setKey(shortcutId)
        .setIcon(icon)
        .build()
      val builder = ShortcutInfoCompat.Builder(context, shortcutId)
        .setShortLabel(name)
        .setLongLived(true)
        .setPerson(person)
        .setRank(ACTIVITY_RANK)
        // Kept off the launcher surface.
        .setExcludedFromSurfaces(ShortcutInfoCompat.SURFACE_LAUNCHER)
        .setIntent(
          Intent(Intent.ACTION_VIEW, link)
            .setPackage(context.packageName)
        )
      icon?.let { builder.setIcon(it) }
      val info = builder.build()
      ShortcutManagerCompat.pushDynamicShortcut(context, info)
    } catch (e: Exception) {
      Log.w(TAG, "pushDynamicShortcut (activity) failed", e)
    }
  }

  /** Drops every dynamic shortcut whose id belongs to one account. */
  fun removeForAccount(context: Context, accountId: Long) {
    try {
      // The trailing colon keeps account 1 from matching ids that start with "12:".
      val prefix = "$accountId:"
      val ids = ShortcutManagerCompat
        .getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_DYNAMIC or ShortcutManagerCompat.FLAG_MATCH_CACHED)
        .map { it.id }
        .filter { it.startsWith(prefix) }
      if (ids.isNotEmpty()) {
        ShortcutManagerCompat.removeDynamicShortcuts(context, ids)
      }
    } catch (e: Exception) {
      Log.w(TAG, "removing account $accountId shortcuts failed", e)
    }
  }

  /** Replace all dynamic shortcuts with a fresh set (up to [MAX]). */
  fun replaceAll(
    context: Context,
    scope: AccountScope,
    items: List<Triple<String, String, IconCompat?>>
  ) {
    try {
      // setDynamicShortcuts replaces the whole dynamic set, so shortcuts of other scopes and
      // activity shortcuts are dropped too. An empty list clears them all.
      val shortcuts = items.take(capacity(context)).map { (channelId, title, icon) ->
        build(
          context,
          scope,
          channelId,
          title,
          icon,
          true
        )
      }
      ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
    } catch (e: Exception) {
      Log.w(TAG, "setDynamicShortcuts failed", e)
    }
  }
}
