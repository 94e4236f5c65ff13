// Stand-in for androidx.core's IconCompat (served only as an AAR): the framework's Icon.
package androidx.core.graphics.drawable

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Icon

class IconCompat private constructor(private val icon: Icon) {
  fun toIcon(context: Context?): Icon = icon

  companion object {
    @JvmStatic
    fun createWithBitmap(bitmap: Bitmap) = IconCompat(Icon.createWithBitmap(bitmap))
  }
}
