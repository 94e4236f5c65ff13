// Stand-in for androidx.exifinterface's ExifInterface (served only as an AAR): hands on to the
// framework's android.media.ExifInterface.
package androidx.exifinterface.media

import java.io.InputStream

/**
 * Reads through the framework's ExifInterface, whose stream constructor needs API 24, while
 * androidx's version also works on older devices.
 */
class ExifInterface(stream: InputStream) {
  private val exif = android.media.ExifInterface(stream)

  fun getAttributeInt(tag: String, defaultValue: Int) = exif.getAttributeInt(tag, defaultValue)

  companion object {
    const val TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION
    const val ORIENTATION_NORMAL = android.media.ExifInterface.ORIENTATION_NORMAL
    const val ORIENTATION_FLIP_HORIZONTAL = android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL
    const val ORIENTATION_ROTATE_180 = android.media.ExifInterface.ORIENTATION_ROTATE_180
    const val ORIENTATION_FLIP_VERTICAL = android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL
    const val ORIENTATION_TRANSPOSE = android.media.ExifInterface.ORIENTATION_TRANSPOSE
    const val ORIENTATION_ROTATE_90 = android.media.ExifInterface.ORIENTATION_ROTATE_90
    const val ORIENTATION_TRANSVERSE = android.media.ExifInterface.ORIENTATION_TRANSVERSE
    const val ORIENTATION_ROTATE_270 = android.media.ExifInterface.ORIENTATION_ROTATE_270
  }
}
