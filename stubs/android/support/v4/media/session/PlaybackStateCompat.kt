// Stand-in for the support library's PlaybackStateCompat (androidx.media, served only as an
// Android AAR): the members the modules call, handing on to the framework's PlaybackState.
package android.support.v4.media.session

import android.media.session.PlaybackState

class PlaybackStateCompat private constructor(val playbackState: PlaybackState) {
  class Builder {
    private val platform = PlaybackState.Builder()

    fun setActions(actions: Long) = apply { platform.setActions(actions) }
    fun setState(state: Int, position: Long, playbackSpeed: Float) = apply { platform.setState(state, position, playbackSpeed) }
    fun build() = PlaybackStateCompat(platform.build())
  }

  companion object {
    const val ACTION_STOP = PlaybackState.ACTION_STOP
    const val ACTION_PAUSE = PlaybackState.ACTION_PAUSE
    const val ACTION_PLAY = PlaybackState.ACTION_PLAY
    const val ACTION_SKIP_TO_NEXT = PlaybackState.ACTION_SKIP_TO_NEXT
    const val ACTION_SEEK_TO = PlaybackState.ACTION_SEEK_TO
    const val ACTION_PLAY_PAUSE = PlaybackState.ACTION_PLAY_PAUSE
    const val STATE_PAUSED = PlaybackState.STATE_PAUSED
    const val STATE_PLAYING = PlaybackState.STATE_PLAYING
  }
}
