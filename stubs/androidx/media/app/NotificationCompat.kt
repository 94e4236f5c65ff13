// Stand-in for androidx.media's NotificationCompat (served only as an Android AAR): MediaStyle,
// handing on to the framework's Notification.MediaStyle.
package androidx.media.app

import android.app.Notification
import android.support.v4.media.session.MediaSessionCompat

class NotificationCompat private constructor() {
  class MediaStyle : androidx.core.app.NotificationCompat.Style() {
    private val platform = Notification.MediaStyle()

    fun setMediaSession(token: MediaSessionCompat.Token?) = apply { platform.setMediaSession(token?.token) }
    fun setShowActionsInCompactView(vararg actions: Int) = apply { platform.setShowActionsInCompactView(*actions) }
    override fun toPlatform(): Notification.Style = platform
  }
}
