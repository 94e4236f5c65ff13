package io.obnotor.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import java.io.IOException

/**
 * Plays short gift cue clips. While a call holds communication audio the
 * cue is played with the voice-communication usage.
 */
object GiftCuePlayer {
  private const val TAG = "KestrelGiftCue"
  /**
   * Started players are kept here so stopAll can reach them. Each one removes itself on completion
   * or error.
   */
  private val players = mutableListOf<MediaPlayer>()

  /**
   * A cue decoded ahead of time, remembered with the channel it was built
   * for and when it was built. One built for another audio mode than the
   * current one is thrown away rather than played.
   */
  private class Prepared(val player: MediaPlayer, val communication: Boolean, val at: Long)

  /**
   * Keyed by cue path, with at most one prepared player per path.
   */
  private val prepared = HashMap<String, Prepared>()

  /** Bounds on how many cues stay prepared, and for how long. */
  private const val PREPARED_MAX = 6
  private const val PREPARED_LIFETIME_MS = 60_000L

  /** True while the audio mode is in-communication or in-call. */
  private fun inCommunication(context: Context): Boolean =
    try {
      val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      manager.mode == AudioManager.MODE_IN_COMMUNICATION || manager.mode == AudioManager.MODE_IN_CALL
    } catch (e: Exception) {
      Log.w(TAG, "could not read audio mode", e)
      // If the mode cannot be read, the cue uses media usage.
      false
    }

  @Throws(IOException::class)
  private fun newPlayer(
    path: String,
    communication: Boolean
  ): MediaPlayer {
    val player = MediaPlayer()
    // A source or prepare failure releases the player before the error reaches the caller.
    try {
      // Voice-communication usage during a call, media usage otherwise.
      val usage = if (communication) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
      player.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(usage)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      )
      player.setDataSource(path)
      /*
       * Release the player once the cue has played. [players] is only touched
       * under the lock.
       */
      player.setOnCompletionListener { finished ->
        synchronized(this) { players.remove(finished) }
        finished.release()
      }

      // On a playback error, drop and release the player.
      player.setOnErrorListener { failed, what, extra ->
        Log.w(TAG, "cue failed what=$what extra=$extra")
        synchronized(this) { players.remove(failed) }
        failed.release()
        // Returning true marks the error as handled, so the completion listener does not also run
        // and release the player again.
        true
      }

      // Decoding is synchronous and may throw IOException. Callers hold the lock while it runs.
      player.prepare()
    } catch (e: Exception) {
      player.release()
      throw e
    }
    return player
  }

  /**
   * Plays the cue at [path], reusing a prepared player when it was built for
   * the current audio mode.
   */
  @Synchronized
  fun play(
    context: Context,
    path: String,
    volume: Float
  ) {
    try {
      val communication = inCommunication(context)
      // The entry always leaves the map here, whether its player is then played or released.
      val cued = prepared.remove(path)
      val player = if (cued != null && cued.communication == communication) {
        cued.player
      } else {
        // Built for another audio mode: release it and build a new one.
        try {
          cued?.player?.release()
        } catch (e: Exception) {
          Log.w(TAG, "release", e)
        }
        newPlayer(path, communication)
      }
      // Volume is clamped, so 1.5 plays at 1.0 and -0.2 plays at 0.
      val gain = volume.coerceIn(0f, 1f)
      player.setVolume(gain, gain)
      player.start()
      players.add(player)
    } catch (e: Exception) {
      Log.w(TAG, "could not play cue $path", e)
    }
  }

  /** Decode the cue now, so [play] has nothing left to do but start it. */
  @Synchronized
  fun prepare(
    context: Context,
    path: String
  ) {
    try {
      val now = System.currentTimeMillis()
      // Stale entries are evicted before the size check, so expired cues free their slots.
      evictStale(now)
      // A full map is not trimmed. New cues go unprepared until an entry is 60 s old.
      if (prepared.containsKey(path) || prepared.size >= PREPARED_MAX) return
      val communication = inCommunication(context)
      prepared[path] = Prepared(newPlayer(path, communication), communication, now)
    } catch (e: Exception) {
      Log.w(TAG, "could not prepare cue $path", e)
    }
  }

  /** Stops and releases every cue that is playing. */
  @Synchronized
  fun stopAll() {
    for (player in players) {
      try {
        if (player.isPlaying) player.stop()
        player.release()
      } catch (e: Exception) {
        Log.w(TAG, "could not stop cue", e)
      }
    }
    players.clear()
  }

  private fun evictStale(now: Long) {
    val iterator = prepared.iterator()
    while (iterator.hasNext()) {
      val entry = iterator.next()
      // An entry exactly 60 000 ms old counts as stale.
      if (now - entry.value.at < PREPARED_LIFETIME_MS) continue
      try {
        entry.value.player.release()
      } catch (e: Exception) {
        Log.w(TAG, "release", e)
      }
      iterator.remove()
    }
  }
}
