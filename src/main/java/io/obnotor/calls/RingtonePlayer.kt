package io.obnotor.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * Plays the system ringtone and runs vibration as the incoming-call alert.
 *
 * Calls to `start` and `stop` are thread-safe via a shared lock.
 */
object RingtonePlayer {
  private const val TAG = "RingtonePlayer"

  /**
   * Shared lock between [start] and [stop], so the player or vibrator is only acquired once.
   */
  private val lock = Any()

  @Volatile private var mediaPlayer: MediaPlayer? = null

  @Volatile private var vibrator: Vibrator? = null

  /**
   * Rings in normal mode and vibrates unless the ringer is silent. Does nothing while already alerting.
   */
  fun start(context: Context) {
    synchronized(lock) {
      // Either reference being set means an alert is running; start stays a no-op until stop
      // clears both.
      if (mediaPlayer != null || vibrator != null) {
        return
      }
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      // Without an AudioManager, normal mode is assumed: ring and vibrate.
      val mode = audioManager?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
      when (mode) {
        AudioManager.RINGER_MODE_NORMAL -> {
          startRingtone(context)
        }
        AudioManager.RINGER_MODE_SILENT -> {
          // No ring, no vibrate.
        }
        AudioManager.RINGER_MODE_VIBRATE -> {
          // No ring, but vibrate.
        }
        else -> {}
      }
      // Normal, vibrate and any unknown mode all vibrate.
      if (mode != AudioManager.RINGER_MODE_SILENT) {
        startVibration(context)
      }
    }
  }

  /** Silence the ringtone and cancel all vibrations */
  fun stop() {
    synchronized(lock) {
      // Failures while releasing are ignored; the references are cleared regardless.
      try {
        mediaPlayer?.apply {
          if (isPlaying) {
            stop()
          }
          release()
        }
      } catch (_: Exception) {
      }
      // Cleared even if release throws, so the next start is not blocked.
      mediaPlayer = null
      try {
        vibrator?.cancel()
      } catch (_: Exception) {
      }
      vibrator = null
    }
  }

  private fun startRingtone(context: Context) {
    try {
      val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
              ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
              ?: return
      // mediaPlayer is assigned only after apply finishes, so a failed prepare or start leaves it
      // null; the failed player is released first.
      mediaPlayer = MediaPlayer().apply {
        try {
          setDataSource(context, uri)
          isLooping = true
          setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build()
          )
          prepare()
          start()
        } catch (e: Exception) {
          release()
          throw e
        }
      }
    } catch (e: Exception) {
      Log.w(TAG, "ringtone start failed", e)
    }
  }

  @Suppress("DEPRECATION")
  private fun startVibration(context: Context) {
    try {
      val vib = context.getSystemService(Vibrator::class.java) ?: return
      // Kept before vibrate() so stop() can cancel it.
      vibrator = vib
      // Waits 0 ms, vibrates 800 ms, pauses 600 ms; repeat index 0 loops this 1400 ms cycle until
      // cancelled.
      val pattern = longArrayOf(0, 800, 600)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vib.vibrate(VibrationEffect.createWaveform(pattern, 0))
      } else {
        vib.vibrate(pattern, 0)
      }
    } catch (e: Exception) {
      Log.w(TAG, "vibration start failed", e)
    }
  }
}
