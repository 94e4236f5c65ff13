package io.obnotor.calls

import android.content.Context
import com.oney.WebRTCModule.WebRTCModuleOptions

/**
 * Applies the stored experiment-flag string onto react-native-webrtc's
 * `WebRTCModuleOptions.fieldTrials`.
 */
object WebRTCFieldTrials {
  private const val PREFS = "obnotor-webrtc"
  private const val KEY = "fieldTrials"

  /** The flag string last copied onto native by [applyStored] for this process; "" if none. */
  @Volatile var applied: String = ""
    private set

  /**
   * Re-reads the stored flags and merges them over the current `fieldTrials` value, the stored
   * value winning on collisions, then writes the merged string back.
   */
  fun applyStored(context: Context) {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val raw = sp.getString(KEY, "") ?: ""
    // An invalid or empty stored string leaves fieldTrials and applied unchanged.
    val stored = parse(raw) ?: return
    if (stored.isEmpty()) return
    try {
      val webrtc = WebRTCModuleOptions::class.java
        .getMethod("getInstance").invoke(null)
      val field = WebRTCModuleOptions::class.java.getField("fieldTrials")
      val merged = LinkedHashMap<String, String>()
      (field.get(webrtc) as? String)?.let { parse(it) }?.let { merged.putAll(it) }
      merged.putAll(stored) // seed first (kept), collisions overwritten by the stored value, new keys appended
      // Example: current "A/1/B/2/" and stored "B/3/C/4/" give "A/1/B/3/C/4/".
      field.set(webrtc, merged.entries.joinToString("") { "${it.key}/${it.value}/" })
      // Records the raw stored string, not the merged one.
      applied = raw
    } catch (_: Throwable) {
      // WebRTC absent or field layout shifted: the stored flags are not applied.
    }
  }

  /**
   * Strict parser for "name/value/" repeated (an empty string is "no flags"). Returns null for
   * anything else, including empty parts and duplicate names.
   */
  fun parse(trials: String): Map<String, String>? {
    if (trials.isEmpty()) return emptyMap()
    if (!trials.endsWith("/")) return null
    // "a/1/b/2/" gives tokens [a, 1, b, 2]. An odd count means a name has no value.
    val tokens = trials.dropLast(1).split("/")
    if (tokens.size % 2 != 0) return null
    // Rejects strings such as "a//", whose value is empty.
    if (tokens.any { it.isEmpty() }) return null
    val result = LinkedHashMap<String, String>()
    var i = 0
    while (i < tokens.size) {
      val key = tokens[i]
      val value = tokens[i + 1]
      if (result.containsKey(key)) return null
      result[key] = value
      i += 2
    }
    return result
  }

  /** Validate and store a flag string. Returns whether the stored value changed. */
  fun store(context: Context, trials: String): Boolean {
    // An empty string is accepted and clears the flags. applyStored then leaves the current
    // fieldTrials as they are.
    if (trials.isNotEmpty() && parse(trials) == null) return false
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // An identical string is not rewritten and counts as no change.
    if (sp.getString(KEY, "") == trials) return false
    sp.edit().putString(KEY, trials).apply()
    return true
  }
}
