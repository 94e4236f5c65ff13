// Stand-in for the support library's MediaSessionCompat (androidx.media, served only as an Android
// AAR): the members the modules call, handing on to the framework's MediaSession.
package android.support.v4.media.session

import android.content.Context
import android.media.session.MediaSession
import android.support.v4.media.MediaMetadataCompat

class MediaSessionCompat(context: Context, tag: String) {
  private val session = MediaSession(context, tag)

  val sessionToken = Token(session.sessionToken)

  var isActive: Boolean
    get() = session.isActive
    set(value) { session.isActive = value }

  fun setCallback(callback: Callback?) = session.setCallback(callback?.platform)
  fun setMetadata(metadata: MediaMetadataCompat?) = session.setMetadata(metadata?.mediaMetadata)
  fun setPlaybackState(state: PlaybackStateCompat?) = session.setPlaybackState(state?.playbackState)
  fun release() = session.release()

  class Token(val token: MediaSession.Token)

  /**
   * Only play, pause, skip to next, stop and seek are forwarded in this stub; the library's
   * Callback also has skip to previous, rewind, fast forward and more.
   */
  abstract class Callback {
    open fun onPlay() {}
    open fun onPause() {}
    open fun onSkipToNext() {}
    open fun onStop() {}
    open fun onSeekTo(pos: Long) {}

    internal val platform = object : MediaSession.Callback() {
      override fun onPlay() = this@Callback.onPlay()
      override fun onPause() = this@Callback.onPause()
      override fun onSkipToNext() = this@Callback.onSkipToNext()
      override fun onStop() = this@Callback.onStop()
      override fun onSeekTo(pos: Long) = this@Callback.onSeekTo(pos)
    }
  }
}
