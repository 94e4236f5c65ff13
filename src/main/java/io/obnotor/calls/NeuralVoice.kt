package io.obnotor.calls

import java.util.concurrent.atomic.AtomicInteger

/**
 * The neural voice settings of the call audio engine (WebRTC's Opus codec): the models its
 * decoder runs, their complexity, whether neural voice is on, and whether the encoders carry DRED
 * redundancy. The engine reads them when it builds a call's codecs.
 */
object NeuralVoice {
  data class Settings(
    val models: List<Map<String, String>> = emptyList(),
    val complexity: Int = 0,
    val neural: Boolean = false,
    val dred: Boolean = false,
    val dredForEveryEncoder: Boolean = false,
  )

  @Volatile var settings = Settings()
    private set

  private val updates = AtomicInteger()

  /** Whether the engine's native library loads in this process, so neural voice can run. */
  val available: Boolean by lazy {
    try {
      System.loadLibrary("jingle_peerconnection_so")
      true
    } catch (_: Throwable) {
      false
    }
  }

  /** How often the settings changed, and what they hold; `active` only where the engine runs. */
  val counters: Map<String, Int>
    get() = settings.let {
      mapOf(
        "updates" to updates.get(),
        "models" to it.models.size,
        "complexity" to it.complexity,
        "active" to if (it.neural && available) 1 else 0,
        "dred" to if (it.dred) 1 else 0,
        "dredForEveryEncoder" to if (it.dredForEveryEncoder) 1 else 0,
      )
    }

  fun set(models: List<Map<String, String>>, complexity: Int, neural: Boolean, dred: Boolean) {
    settings = settings.copy(models = models, complexity = complexity, neural = neural, dred = dred)
    updates.incrementAndGet()
  }

  fun setDredForEveryEncoder(enabled: Boolean) {
    settings = settings.copy(dredForEveryEncoder = enabled)
    updates.incrementAndGet()
  }
}
