package io.obnotor.calls

/**
 * Holds the latest request to answer a call in another account until it is consumed,
 * discarded, or older than [maxAgeMs].
 */
class PendingForeignAnswer(private val maxAgeMs: Long = 60_000L) {
  data class Record(val callId: String, val to: Long, val at: Long)

  private var record: Record? = null
  /**
   * Expiry uses the elapsed clock, so wall-clock changes do not shorten or extend it; Record.at
   * keeps epoch time.
   */
  private var storedAtElapsed = 0L

  /** Latest request wins. */
  @Synchronized fun store(callId: String, to: Long, nowEpochMs: Long, nowElapsedMs: Long) {
    record = Record(callId, to, nowEpochMs)
    storedAtElapsed = nowElapsedMs
  }

  /** Take-and-clear; null when nothing is stored or the stored request has expired. */
  @Synchronized fun consume(nowElapsedMs: Long): Record? {
    val taken = record ?: return null
    // Cleared before the age check, so an expired request is dropped as well.
    record = null
    // With 60000 ms, stored at 1000 and consumed at 61000 it is returned; at 61001 it is not.
    if (nowElapsedMs - storedAtElapsed > maxAgeMs) return null
    return taken
  }

  /** Drops the stored request if it belongs to [callId]. */
  @Synchronized fun discard(callId: String) {
    if (record?.callId == callId) record = null
  }
}
