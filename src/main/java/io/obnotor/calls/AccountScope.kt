package io.obnotor.calls

/**
 * Per-account scoping for the multi-account build. It namespaces the state the app
 * keeps per account — message-thread store keys, shortcut ids, notification ids and
 * groups, chat links — so two accounts on one device don't overwrite or merge each
 * other's data.
 *
 * [LEGACY] (no account id) is the unscoped single-account path: empty prefix,
 * no "as=" annotation, no sub-text and no message group.
 */
class AccountScope private constructor(val accountId: Long?, val label: String?) {

    val isScoped: Boolean get() = accountId != null

    /** Secondary notification text: the account label when scoped, else null. */
    fun subText(): String? = if (accountId != null) label else null

    /** Name shown for the user's own messages: the account label when scoped and
     *  known, else "You". */
    fun selfName(): String {
        // An unscoped scope ignores any label. A scoped one with no label also falls back to
        // "You".
        if (accountId != null) label?.let { return it }
        return "You"
    }

    /** Key a persisted message thread under this scope. */
    fun storeKey(channelId: String): String =
        if (accountId != null) "$accountId:ch:$channelId" else "ch:$channelId"

    /** Per-account salt; the same value as [idPrefix]. */
    fun salt(): String = idPrefix()

    /** Per-account shortcut id so two accounts' same-channel shortcuts don't collide. */
    fun shortcutId(channelId: String): String = if (accountId != null) "$accountId:$channelId" else channelId

    /** Notification id for a channel — per-account so two accounts' same-channel
     *  notifications don't collide. Legacy falls back to `channelId.hashCode()`. */
    fun notificationId(channelId: String): Int =
        if (accountId != null) "$accountId:$channelId".hashCode() else channelId.hashCode()

    /** Group key for an account's message notifications — null in the legacy scope. */
    fun messageGroup(): String? = if (accountId != null) "acct:$accountId" else null

    /** Group key for an account's activity notifications; plain "activity" in the
     *  legacy scope. */
    fun activityGroup(): String = accountId?.let { "activity:$it" } ?: "activity"

    /** `"<accountId>:"` when scoped, else empty. */
    fun idPrefix(): String = if (accountId != null) "$accountId:" else ""

    /** Append `as=<accountId>` to [link] when scoped. */
    fun withAs(link: String): String {
        // Legacy links are returned unchanged.
        val id = accountId ?: return link
        val sep = if (link.contains('?')) "&" else "?"
        return "$link${sep}as=$id"
    }

    /** Scoped chat link, pinned to [encodedMessageId] via `aroundId` when one is given. */
    fun chatLink(channelId: String, encodedMessageId: String = ""): String {
        val base = "obnotor:///chat/$channelId"
        // An empty id adds no aroundId. The id is inserted as given, so the caller must pass it
        // already encoded.
        val with = if (encodedMessageId.isNotEmpty())
            "$base?aroundId=$encodedMessageId" else base
        return withAs(with)
    }

    companion object {
        /**
         * This is a single shared instance with no id and no label.
         */
        val LEGACY = AccountScope(null, null)

        /** The account id carried by a store key, or null for a legacy `ch:` key or
         *  a key without a leading id. */
        fun accountIdOfStoreKey(key: String): Long? {
            // Legacy keys carry no account id.
            if (key.startsWith("ch:")) return null
            val end = key.indexOf(':')
            // A key with no colon, or one that starts with a colon, has no leading id.
            if (end <= 0) return null
            // Only the leading segment is checked, so "7:anything" gives 7 even when it is not a
            // channel key.
            return key.substring(0, end).toLongOrNull()
        }

        /** Whether [key] is a store key of [accountId] (null = legacy scope). */
        fun storeKeyBelongsTo(key: String, accountId: Long?): Boolean =
            key.startsWith(if (accountId == null) "ch:" else "$accountId:ch:")

        /** The channel id of a store key, or null if it is not a channel key. */
        fun channelIdOfStoreKey(key: String): String? {
            // A legacy key's channel id is everything after "ch:", including any further colons.
            if (key.startsWith("ch:")) return key.substring(3)
            val i = key.indexOf(':')
            if (i <= 0) return null
            val rest = key.substring(i + 1)
            if (!rest.startsWith("ch:")) return null
            // The pre-colon part must be the numeric account id.
            if (key.substring(0, i).toLongOrNull() == null) return null
            // For example, "7:ch:abc" gives "abc".
            return rest.substring(3)
        }

        /** The channel id behind a [shortcutId]. Ids that aren't a well-formed
         *  `"<digits>:<channelId>"` pair pass through unchanged; a bare `"6:"` is not
         *  split into an empty channel. */
        fun channelIdOfShortcutId(shortcutId: String): String {
            val i = shortcutId.indexOf(':')
            // ":x" and "6:" pass through whole, so the result is never empty.
            if (i <= 0 || i == shortcutId.length - 1) return shortcutId
            // A prefix with any non-digit, such as "a:b", keeps the id whole.
            for (c in shortcutId.substring(0, i)) if (!Character.isDigit(c)) return shortcutId
            return shortcutId.substring(i + 1)
        }

        /** The active account's scope when several are signed in, else LEGACY. */
        fun active(index: AccountsIndex?): AccountScope = of(index, null)

        /** The scope of an inbound push addressed to the raw `to` value [rawTo]. */
        fun forPush(index: AccountsIndex?, rawTo: String?): AccountScope =
            of(index, AccountRouting.parseTo(rawTo))

        fun of(index: AccountsIndex?, recipientId: Long?): AccountScope {
            // A single signed-in account always uses the legacy keys, ids and groups, even though
            // it has an id.
            if (index == null || !index.isMulti) return LEGACY
            // An explicit recipient takes precedence over the active account. With neither, the
            // legacy scope is used.
            val id = recipientId ?: index.activeId ?: return LEGACY
            val account = index.byId(id)
            // The recipient need not be a known account; in that case the scope is still scoped,
            // with a null label.
            return AccountScope(id, account?.label)
        }

        /** A scope bound to a specific account, with its label if known. */
        fun scopedTo(accountId: Long, label: String? = null): AccountScope =
            AccountScope(accountId, label)
    }
}
