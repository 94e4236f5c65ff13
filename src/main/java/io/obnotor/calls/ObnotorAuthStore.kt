package io.obnotor.calls

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONObject

/**
 * Keeps what JS hands over for the headless push path in app storage: the auth context of
 * `setAuthContext` and the accounts index of `setAccountsIndex`, both as handed over.
 *
 * The sealed auth context is the base64 of a JSON object, `{"token": "<bearer token of the
 * active account>", "baseUrl": "<API base URL>"}`; its nonce is kept beside it. The index is the
 * base64 of the JSON that [AccountsIndexJson] parses.
 */
object ObnotorAuthStore {
  private const val PREFS = "obnotor_auth"

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** The UTF-8 text behind [b64]; null when it is absent or not base64. */
  private fun text(b64: String?): String? =
    try {
      b64?.let { String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8) }
    } catch (_: IllegalArgumentException) {
      null
    }

  /** The stored auth context; null when none was saved or it cannot be read. */
  private fun authContext(context: Context): JSONObject? =
    try {
      text(prefs(context).getString("seal", null))?.let(::JSONObject)
    } catch (_: Exception) {
      null
    }

  fun save(context: Context, sealB64: String, nonceB64: String) {
    prefs(context).edit().putString("seal", sealB64).putString("nonce", nonceB64).apply()
  }

  /** Stores a readable index and returns the ids of the accounts it holds; null leaves the stored one. */
  fun saveIndex(context: Context, linkedB64: String): List<Long>? {
    val index = AccountsIndexJson.parse(text(linkedB64)) ?: return null
    prefs(context).edit().putString("index", linkedB64).apply()
    return index.accounts.map { it.id }
  }

  fun index(context: Context): AccountsIndex? = AccountsIndexJson.parse(text(prefs(context).getString("index", null)))

  fun byId(context: Context, accountId: Long): IndexedAccount? = index(context)?.byId(accountId)

  /** The active account's bearer token: its indexed token, else the auth context's. */
  fun token(context: Context): String? {
    val legacy = authContext(context)?.optString("token")?.ifEmpty { null }
    val index = index(context) ?: return legacy
    return index.activeId?.let { index.tokenFor(it, legacy) } ?: legacy
  }

  /** The bearer token of [accountId] from the index (the auth context's for the active account). */
  fun tokenFor(context: Context, accountId: Long): String? =
    index(context)?.tokenFor(accountId, authContext(context)?.optString("token"))

  fun baseUrl(context: Context): String? = authContext(context)?.optString("baseUrl")?.ifEmpty { null }
}
