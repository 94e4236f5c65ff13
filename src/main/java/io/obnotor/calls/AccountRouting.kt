package io.obnotor.calls

/**
 * Pure attribution logic for incoming pushes, based on the [AccountsIndex] and the
 * push's recipient (`to`).
 */
object AccountRouting {
    /**
     * How to treat a message push addressed by the raw `to` value:
     *  - no usable `to`, no index, or `to` is the active account -> [PushRoute.Active].
     *  - a known non-active account with notifications on       -> [PushRoute.Other].
     *  - an unknown account, or notifications off               -> [PushRoute.Suppress].
     */
    fun route(index: AccountsIndex?, rawTo: String?): PushRoute {
        // A missing or unparseable `to` falls back to the active account rather than being
        // suppressed.
        val to = parseTo(rawTo) ?: return PushRoute.Active
        if (index == null) return PushRoute.Active
        if (to == index.activeId) return PushRoute.Active
        // With an index present, an unknown recipient is suppressed rather than shown under the
        // wrong account.
        val account = index.byId(to) ?: return PushRoute.Suppress
        return if (account.notify) PushRoute.Other(account) else PushRoute.Suppress
    }

    /** True when the push names a known account that is NOT the active one. */
    fun isForeign(index: AccountsIndex?, to: Long?): Boolean =
        index != null && to != null && to != index.activeId && index.byId(to) != null

    /**
     * `"callerName - to Label"` for a scoped account with a label, otherwise
     * [callerName] unchanged.
     */
    fun callDisplayName(callerName: String, scope: AccountScope): String {
        val label = scope.label
        // For example, "Ann" with the label "Work" gives "Ann - to Work".
        return if (scope.isScoped && label != null) "$callerName - to $label" else callerName
    }

    /** Read a push's recipient as a positive `Long`: an integer string or a whole-number
     *  decimal string; null when absent, non-positive or non-numeric. */
    fun parseTo(raw: String?): Long? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        // Zero or a negative integer returns null here, without trying the decimal parse.
        s.toLongOrNull()?.let { return if (it > 0) it else null }
        s.toDoubleOrNull()?.let { d ->
            if (!d.isNaN() && !d.isInfinite() && d > 0 && d == kotlin.math.floor(d) && d <= 9e15) {
                return d.toLong()
            }
        }
        return null
    }
}
