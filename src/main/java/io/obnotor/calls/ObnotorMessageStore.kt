package io.obnotor.calls

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-account cache of recent message previews, keyed by conversation channel
 * id, so notifications can be rebuilt as a stacked conversation.
 *
 * [AccountScope] owns the pref-key namespacing. Entries carry a server message
 * id, which is the dedup key, and a timestamp.
 */
internal object ObnotorMessageStore {
  private const val PREFS = "obnotor_message_notifications"

  /** Cap stored lines per conversation; keeps the aggregated notification bounded. */
  private const val MAX_MESSAGES = 8

  data class Entry(
    val messageId: String,
    val sender: String,
    val avatarUrl: String,
    val body: String,
    val timestamp: Long,
  )

  data class Conversation(
    val title: String,
    val isGroup: Boolean,
    val avatarUrl: String = "",
    /** Official-channel flag; decodes as `false` when absent from the stored entry. */
    val isOfficial: Boolean = false,
    val messages: List<Entry>,
  )

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** A conversation that [clearAccount]/[clearAll] removed, tagged with the scope that owned it. */
  data class Removed(val scope: AccountScope, val channelId: String)

  /** Conversations whose stored key matches [matches]; keys that aren't conversation keys are skipped. */
  private fun removedFor(context: Context, matches: (String) -> Boolean): List<Removed> =
    prefs(context).all.keys.mapNotNull { key ->
      if (!matches(key)) return@mapNotNull null
      /**
       * Keys with no parsable channel id are not reported, even if the predicate matched them.
       */
      val channelId = AccountScope.channelIdOfStoreKey(key) ?: return@mapNotNull null
      val accountId = AccountScope.accountIdOfStoreKey(key)
      // A legacy bare-channel key carries no account; keep it under LEGACY so
      // the cancel still targets the unscoped notification id.
      Removed(accountId?.let { AccountScope.scopedTo(it) } ?: AccountScope.LEGACY, channelId)
    }

  /**
   * Replaces the whole stored entry for this key; nothing from the previous JSON is merged.
   */
  private fun write(context: Context, scope: AccountScope, channelId: String, conversation: Conversation) {
    val array = JSONArray()
    for (entry in conversation.messages) {
      array.put(
        JSONObject()
          .put("id", entry.messageId)
          .put("sender", entry.sender)
          .put("avatar", entry.avatarUrl)
          .put("body", entry.body)
          .put("ts", entry.timestamp),
      )
    }
    val json = JSONObject()
      .put("title", conversation.title)
      .put("group", conversation.isGroup)
      .put("avatar", conversation.avatarUrl)
      .put("official", conversation.isOfficial)
      .put("msgs", array)
    // apply() writes asynchronously, but the in-memory prefs update at once, so a read right after
    // sees the new value.
    prefs(context).edit().putString(scope.storeKey(channelId), json.toString()).apply()
  }

  /** Append a message (deduped by id) and return the updated conversation. */
  fun append(
    context: Context,
    scope: AccountScope,
    channelId: String,
    title: String,
    isGroup: Boolean,
    avatarUrl: String,
    isOfficial: Boolean,
    entry: Entry,
  ): Conversation {
    val existing = read(context, scope, channelId)
    // Re-sending an id moves it to the end with its new contents. With 8 stored (a..h), appending
    // i gives 9 entries and takeLast keeps b..i.
    val messages = (existing?.messages ?: emptyList())
      .filterNot { it.messageId == entry.messageId }
      .plus(entry)
      .takeLast(MAX_MESSAGES)
    // Title, group and official flags always take this push's values; only the avatar falls back
    // to the stored one.
    val conversation = Conversation(
      title = title,
      isGroup = isGroup,
      // Keep the last known avatar when this push didn't carry one.
      avatarUrl = avatarUrl.ifEmpty { existing?.avatarUrl ?: "" },
      isOfficial = isOfficial,
      messages = messages,
    )
    write(context, scope, channelId, conversation)
    return conversation
  }

  /** Forget a conversation. */
  fun clear(context: Context, scope: AccountScope, channelId: String) {
    prefs(context).edit().remove(scope.storeKey(channelId)).apply()
  }

  /**
   * Removes every stored conversation for one account, including the legacy
   * unscoped bucket (keys that carry no account id).
   *
   * Returns the conversations it removed rather than a bare count so the caller
   * can cancel their notifications.
   */
  fun clearAccount(context: Context, accountId: Long): List<Removed> {
    // The snapshot is taken before removal, because removed keys can no longer be listed
    // afterwards.
    val owned = removedFor(context) { key ->
      AccountScope.storeKeyBelongsTo(key, accountId) || AccountScope.storeKeyBelongsTo(key, null)
    }
    val editor = prefs(context).edit()
    for (key in prefs(context).all.keys) {
      // Same predicate as above, so the returned list matches what is removed. Matching keys
      // without a channel id are removed too but not returned.
      if (AccountScope.storeKeyBelongsTo(key, accountId) || AccountScope.storeKeyBelongsTo(key, null)) {
        editor.remove(key)
      }
    }
    editor.apply()
    return owned
  }

  /** Forget every stored conversation, across all accounts. */
  fun clearAll(context: Context): List<Removed> {
    // The snapshot comes first; clear() also drops any key in this prefs file that isn't a
    // conversation.
    val removed = removedFor(context) { true }
    prefs(context).edit().clear().apply()
    return removed
  }

  fun read(context: Context, scope: AccountScope, channelId: String): Conversation? {
    val raw = prefs(context).getString(scope.storeKey(channelId), null) ?: return null
    return try {
      val json = JSONObject(raw)
      // A missing "msgs" gives an empty conversation. Missing fields decode as "" or 0, and
      // non-object elements are skipped.
      val array = json.optJSONArray("msgs") ?: JSONArray()
      val messages = mutableListOf<Entry>()
      for (i in 0 until array.length()) {
        val item = array.optJSONObject(i) ?: continue
        messages.add(
          Entry(
            messageId = item.optString("id"),
            sender = item.optString("sender"),
            avatarUrl = item.optString("avatar"),
            body = item.optString("body"),
            timestamp = item.optLong("ts"),
          ),
        )
      }
      Conversation(
        title = json.optString("title"),
        isGroup = json.optBoolean("group"),
        avatarUrl = json.optString("avatar"),
        isOfficial = json.optBoolean("official"),
        messages = messages,
      )
    } catch (e: Exception) {
      // Corrupt entry — drop it rather than crash.
      clear(context, scope, channelId)
      // A null result makes append start a fresh conversation under this key.
      null
    }
  }

  /**
   * Removes a single message by id. Returns the updated conversation, or null
   * when the message wasn't stored here. Empties the conversation entirely when
   * the removed message was the only one.
   */
  fun remove(context: Context, scope: AccountScope, channelId: String, messageId: String): Conversation? {
    val existing = read(context, scope, channelId) ?: return null
    // Null means nothing changed. An emptied conversation is returned as a non-null value with no
    // messages.
    if (existing.messages.none { it.messageId == messageId }) return null
    val remaining = existing.messages.filterNot { it.messageId == messageId }
    if (remaining.isEmpty()) {
      // The key is removed rather than storing an empty array; the returned copy keeps title and
      // flags.
      clear(context, scope, channelId)
      return existing.copy(messages = emptyList())
    }
    val updated = existing.copy(messages = remaining)
    write(context, scope, channelId, updated)
    return updated
  }

  /**
   * Rewrites a single message's body in place. Mirrors [remove]: returns the
   * updated conversation, or null when the message wasn't stored here. Keeps
   * the entry's id and timestamp.
   */
  fun updateBody(
    context: Context,
    scope: AccountScope,
    channelId: String,
    messageId: String,
    body: String,
  ): Conversation? {
    val existing = read(context, scope, channelId) ?: return null
    if (existing.messages.none { it.messageId == messageId }) return null
    val edited = existing.messages.map {
      if (it.messageId == messageId) it.copy(body = body) else it
    }
    val updated = existing.copy(messages = edited)
    write(context, scope, channelId, updated)
    return updated
  }
}
