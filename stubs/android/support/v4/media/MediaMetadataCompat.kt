// Stand-in for the support library's MediaMetadataCompat (androidx.media, served only as an
// Android AAR): the members the modules call, handing on to the framework's MediaMetadata.
package android.support.v4.media

import android.graphics.Bitmap
import android.media.MediaMetadata

class MediaMetadataCompat private constructor(val mediaMetadata: MediaMetadata) {
  class Builder {
    private val platform = MediaMetadata.Builder()

    fun putString(key: String, value: String?) = apply { platform.putString(key, value) }
    fun putLong(key: String, value: Long) = apply { platform.putLong(key, value) }
    fun putBitmap(key: String, value: Bitmap?) = apply { platform.putBitmap(key, value) }
    fun build() = MediaMetadataCompat(platform.build())
  }

  companion object {
    const val METADATA_KEY_TITLE = MediaMetadata.METADATA_KEY_TITLE
    const val METADATA_KEY_ARTIST = MediaMetadata.METADATA_KEY_ARTIST
    const val METADATA_KEY_DURATION = MediaMetadata.METADATA_KEY_DURATION
    const val METADATA_KEY_ART = MediaMetadata.METADATA_KEY_ART
    const val METADATA_KEY_ALBUM_ART = MediaMetadata.METADATA_KEY_ALBUM_ART
  }
}
