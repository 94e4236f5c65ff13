// Stand-in for expo-notifications' FirebaseMessagingDelegate (served only as an AAR): presents a
// push as a notification (its data's title, and message or body). A new token goes to
// expo-notifications' JS listeners, which aren't here.
package expo.modules.notifications.service.delegates

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage

open class FirebaseMessagingDelegate(protected val context: Context) {
  open fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data
    val title = data["title"].orEmpty()
    val text = data["message"] ?: data["body"].orEmpty()
    if (title.isEmpty() && text.isEmpty()) return
    val manager = context.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT))
    val notification = Notification.Builder(context, CHANNEL_ID)
      .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_chat)
      .setContentTitle(title)
      .setContentText(text)
      .setAutoCancel(true)
      .build()
    manager.notify((data["tag"] ?: data.toString()).hashCode(), notification)
  }

  open fun onNewToken(@Suppress("UNUSED_PARAMETER") token: String) {}

  companion object {
    private const val CHANNEL_ID = "expo_notifications_fallback_notification_channel"
  }
}
