package io.obnotor.calls

/**
 * The signed-in accounts and which one is active.
 */
data class AccountsIndex(
    val activeId: Long?,
    val accounts: List<IndexedAccount>,
) {
    val count: Int get() = accounts.size

    /** True when more than one account is signed in. */
    val isMulti: Boolean get() = accounts.size > 1

    /** The active account, or null. */
    fun active(): IndexedAccount? = byId(activeId)

    /**
     * The account with [id], or null when [id] is null or unknown.
     */
    fun byId(id: Long?): IndexedAccount? {
        if (id == null) return null
        // If ids repeat, the first match wins.
        return accounts.firstOrNull { it.id == id }
    }

    /**
     * An unknown account counts as notifications off.
     */
    fun notifyEnabled(id: Long): Boolean = byId(id)?.notify ?: false

    /**
     * Bearer token for account [id]. Falls back to [legacyToken] for the active
     * account when its stored token is empty.
     */
    fun tokenFor(id: Long, legacyToken: String?): String? {
        val t = byId(id)?.token.orEmpty()
        if (t.isNotEmpty()) return t
        // The legacy token applies only to the active account. Another account with an empty
        // stored token gets null.
        if (id == activeId && !legacyToken.isNullOrEmpty()) return legacyToken
        return null
    }

    companion object {
        /**
         * With no accounts, isMulti is false, so every scope built from this is LEGACY.
         */
        val EMPTY = AccountsIndex(activeId = null, accounts = emptyList())
    }
}
