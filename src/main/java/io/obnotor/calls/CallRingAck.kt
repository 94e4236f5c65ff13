package io.obnotor.calls

import android.content.Context
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

/**
 * Fire-and-forget ring acknowledgement POST. Mirrors [CallDecline]: cheap
 * one-shot POST on a background thread, never surfaces an error to the user.
 */
object CallRingAck {
  private const val TAG = "ObnotorRingAck"
  const val EXTRA_PATH = "obnotor_ring_ack"
  const val EXTRA_URL = "obnotor_ring_ack_url"

  /** A relative [path] composed against this device's stored base URL wins
   *  when both are present; else [absolute] is used. Neither: nothing to ack. */
  fun post(context: Context, path: String?, absolute: String?) {
    val base = ObnotorAuthStore.baseUrl(context)
    // The path is appended directly after the trimmed base, so it must begin with a slash.
    val url = if (!path.isNullOrEmpty() && !base.isNullOrEmpty()) {
      base.trimEnd('/') + path
    } else {
      // With no usable URL, this returns before any thread is started.
      if (absolute.isNullOrEmpty()) return
      absolute
    }
    Thread { sendAck(url) }.start()
  }

  /** Posts an empty JSON body to [requestUrl]; a non-2xx answer or a failure
   *  is only logged. */
  private fun sendAck(requestUrl: String) {
    var conn: HttpURLConnection? = null
    try {
      // Unlike the decline POST, no Authorization header is sent.
      conn = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 8000
        readTimeout = 8000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
      }
      // Any 2xx response counts as success; the response body is ignored.
      conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
      val code = conn.responseCode
      if (code !in 200..299) {
        Log.w(TAG, "ring ack http $code")
      }
    } catch (e: Exception) {
      Log.w(TAG, "ring ack failed", e)
    } finally {
      conn?.disconnect()
    }
  }
}
