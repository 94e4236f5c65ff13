// Stand-in for androidx.media3.common.MediaItem (media3 is served only as an AAR): the media at a
// URI, with the part of it to play or export.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(
  val localConfiguration: LocalConfiguration?,
  val clippingConfiguration: ClippingConfiguration,
) {
  class LocalConfiguration internal constructor(val uri: Uri)

  /** The range of the media to use; an end of [Long.MIN_VALUE] (media3's TIME_END_OF_SOURCE) is its end. */
  class ClippingConfiguration private constructor(val startPositionMs: Long, val endPositionMs: Long) {
    class Builder {
      private var startPositionMs = 0L
      private var endPositionMs = Long.MIN_VALUE

      fun setStartPositionMs(startPositionMs: Long) = apply {
        require(startPositionMs >= 0)
        this.startPositionMs = startPositionMs
      }

      fun setEndPositionMs(endPositionMs: Long) = apply {
        require(endPositionMs == Long.MIN_VALUE || endPositionMs >= 0)
        this.endPositionMs = endPositionMs
      }

      fun build() = ClippingConfiguration(startPositionMs, endPositionMs)
    }
  }

  class Builder {
    private var uri: Uri? = null
    private var clipping = ClippingConfiguration.Builder().build()

    fun setUri(uri: Uri?) = apply { this.uri = uri }

    fun setClippingConfiguration(clippingConfiguration: ClippingConfiguration) = apply { clipping = clippingConfiguration }

    fun build() = MediaItem(uri?.let(::LocalConfiguration), clipping)
  }
}
