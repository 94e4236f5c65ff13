package io.obnotor.calls

/**
 * One signed-in account of the [AccountsIndex]: its server id, where its session is stored,
 * its handle and display name, its bearer token, and whether its pushes are notified.
 */
data class IndexedAccount(
    val id: Long,
    val storageKey: String,
    val handle: String,
    val name: String,
    val token: String,
    val notify: Boolean,
) {
    /** The name shown for this account: its display name, else its handle; null with neither. */
    val label: String? get() = name.ifEmpty { handle }.ifEmpty { null }
}
