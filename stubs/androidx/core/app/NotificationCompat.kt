// Stand-in for androidx.core's NotificationCompat (served only as an Android AAR): the members the
// modules call, handing on to the framework's Notification.Builder, Notification.Action and
// Notification.Style.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Icon

object NotificationCompat {
  const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC

  class Builder(private val context: Context, channelId: String) {
    /** The framework builder that does the work. */
    val platform = Notification.Builder(context, channelId)

    fun setContentTitle(title: CharSequence?) = apply { platform.setContentTitle(title) }
    fun setContentText(text: CharSequence?) = apply { platform.setContentText(text) }
    fun setSmallIcon(icon: Int) = apply { platform.setSmallIcon(icon) }
    fun setLargeIcon(icon: Bitmap?) = apply { platform.setLargeIcon(icon) }
    fun setContentIntent(intent: PendingIntent?) = apply { platform.setContentIntent(intent) }
    fun setDeleteIntent(intent: PendingIntent?) = apply { platform.setDeleteIntent(intent) }
    fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { platform.setOnlyAlertOnce(onlyAlertOnce) }
    fun setOngoing(ongoing: Boolean) = apply { platform.setOngoing(ongoing) }
    fun setShowWhen(show: Boolean) = apply { platform.setShowWhen(show) }
    fun setVisibility(visibility: Int) = apply { platform.setVisibility(visibility) }
    fun addAction(action: Action) = apply { platform.addAction(action.toPlatform(context)) }
    fun setStyle(style: Style?) = apply { platform.setStyle(style?.toPlatform()) }
    fun build(): Notification = platform.build()
  }

  class Action(val icon: Int, val title: CharSequence?, val actionIntent: PendingIntent?) {
    fun toPlatform(context: Context): Notification.Action =
      Notification.Action.Builder(Icon.createWithResource(context, icon), title, actionIntent).build()
  }

  abstract class Style {
    /** The framework style that this one stands for. */
    abstract fun toPlatform(): Notification.Style
  }
}
