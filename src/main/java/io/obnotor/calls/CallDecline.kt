package io.obnotor.calls

import android.content.Context
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts a call decline back to the server, so the POST lives in one place.
 */
object CallDecline {
  private const val TAG = "ObnotorCallDecline"

  /**
   * POST `/v1/calls/{callId}/decline/`. Failures are only logged.
   *
   * @param busy when true, the request body carries the `busy` reason.
   */
  private fun postDecline(baseUrl: String, callId: String, busy: Boolean, token: String) {
    var conn: HttpURLConnection? = null
    try {
      // Trimming the trailing slash keeps the path from starting with a double slash.
      conn = (URL("${baseUrl.trimEnd('/')}/v1/calls/$callId/decline/").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 8000
        readTimeout = 8000
        doOutput = true
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("Content-Type", "application/json")
      }
      // Without busy the server receives an empty JSON object.
      val body = if (busy) "{\"reason\":\"busy\"}" else "{}"
      conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      // Reading the response code completes the request. Only non-2xx codes are logged; the body
      // is never read.
      val code = conn.responseCode
      if (code !in 200..299) {
        Log.w(TAG, "decline $callId http $code")
      }
    } catch (e: Exception) {
      Log.w(TAG, "decline $callId failed", e)
    } finally {
      conn?.disconnect()
    }
  }

  /**
   * Declines [callId] with the stored token for [accountId]. Fire-and-forget
   * on a short-lived background thread; skipped (and logged) when no token or
   * base URL is stored.
   */
  fun post(context: Context, callId: String, accountId: Long, busy: Boolean = false) {
    // An empty id would produce the path /v1/calls//decline/, so nothing is sent.
    if (callId.isEmpty()) return
    val token = ObnotorAuthStore.tokenFor(context, accountId)
    val baseUrl = ObnotorAuthStore.baseUrl(context)
    if (token.isNullOrEmpty() || baseUrl.isNullOrEmpty()) {
      Log.w(TAG, "no token or base url for account $accountId; not declining $callId")
      return
    }
    // A new thread per decline keeps network I/O off the caller's thread; the caller gets no
    // result.
    Thread { postDecline(baseUrl, callId, busy, token) }.start()
  }
}
