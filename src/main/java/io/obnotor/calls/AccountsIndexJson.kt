/*
 * Turns raw JSON text into an AccountsIndex holding the active account id and the list of indexed
 * accounts; blank input or any parse exception yields null instead of throwing.
 */
package io.obnotor.calls

import org.json.JSONArray
import org.json.JSONObject

/** Parses the accounts index. */
object AccountsIndexJson {
    /** Tolerant: a missing/null string is empty. */
    private fun JSONObject.str(key: String): String =
        if (isNull(key)) "" else optString(key, "")

    fun parse(raw: String?): AccountsIndex? {
        if (raw.isNullOrBlank()) return null
        return try {
            val root = JSONObject(raw)
            // Becomes null when the key is absent, JSON null or not positive; for example
            // "activeId": 0 gives null.
            val activeId = root.optLong("activeId", 0L)
                .takeIf { !root.isNull("activeId") && root.has("activeId") && it > 0L }
            val arr = root.optJSONArray("accounts") ?: JSONArray()
            val accounts = ArrayList<IndexedAccount>(arr.length())
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped silently.
                val o = arr.optJSONObject(i) ?: continue
                // A missing id reads as 0, which the next check drops; among repeats the first
                // entry kept wins.
                val id = o.optLong("id", 0L)
                // Skip non-positive and duplicate ids.
                if (id <= 0L || accounts.any { it.id == id }) continue
                // Absent or null strings become empty, and notify defaults to true.
                accounts.add(
                    IndexedAccount(
                        id = id,
                        storageKey = o.str("storageKey"),
                        handle = o.str("handle"),
                        name = o.str("name"),
                        token = o.str("token"),
                        notify = if (o.isNull("notify")) true else o.optBoolean("notify", true),
                    )
                )
            }
            AccountsIndex(activeId, accounts)
        } catch (_: Exception) {
            // Malformed JSON, such as a root that is an array, lands here, so callers see the same
            // null as for blank input.
            null
        }
    }
}
