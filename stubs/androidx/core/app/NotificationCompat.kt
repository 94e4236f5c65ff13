// Stand-in for androidx.core's NotificationCompat (served only as an AAR): the builder, styles
// and actions that the modules use, handed on to the framework's Notification.Builder.
@file:Suppress("DEPRECATION")

package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.LocusIdCompat

class NotificationCompat private constructor() {
  companion object {
    const val PRIORITY_MIN = Notification.PRIORITY_MIN
    const val PRIORITY_LOW = Notification.PRIORITY_LOW
    const val PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val PRIORITY_MAX = Notification.PRIORITY_MAX
    const val CATEGORY_CALL = Notification.CATEGORY_CALL
    const val CATEGORY_MISSED_CALL = Notification.CATEGORY_MISSED_CALL
    const val CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE
    const val CATEGORY_EVENT = Notification.CATEGORY_EVENT
    const val CATEGORY_SOCIAL = Notification.CATEGORY_SOCIAL
  }

  class Builder(private val context: Context, channelId: String) {
    private val builder = Notification.Builder(context, channelId)

    fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
    fun setLargeIcon(icon: Bitmap?) = apply { builder.setLargeIcon(icon) }
    fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
    fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
    fun setSubText(text: CharSequence?) = apply { builder.setSubText(text) }
    fun setCategory(category: String?) = apply { builder.setCategory(category) }
    fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
    fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
    fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
    fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
    fun setShowWhen(show: Boolean) = apply { builder.setShowWhen(show) }
    fun setWhen(time: Long) = apply { builder.setWhen(time) }
    fun setUsesChronometer(b: Boolean) = apply { builder.setUsesChronometer(b) }
    fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
    fun setDeleteIntent(intent: PendingIntent?) = apply { builder.setDeleteIntent(intent) }
    fun setFullScreenIntent(intent: PendingIntent?, highPriority: Boolean) = apply { builder.setFullScreenIntent(intent, highPriority) }
    fun setGroup(groupKey: String?) = apply { builder.setGroup(groupKey) }
    fun setShortcutId(id: String?) = apply { builder.setShortcutId(id) }
    fun setLocusId(locusId: LocusIdCompat?) = apply { builder.setLocusId(locusId?.toLocusId()) }
    fun setStyle(style: Style?) = apply { builder.setStyle(style?.toFramework(context)) }
    fun addAction(action: Action?) = apply { action?.let { builder.addAction(it.toFramework(context)) } }
    fun build(): Notification = builder.build()
  }

  abstract class Style {
    internal abstract fun toFramework(context: Context): Notification.Style
  }

  class BigTextStyle : Style() {
    private var text: CharSequence? = null

    fun bigText(cs: CharSequence?) = apply { text = cs }

    override fun toFramework(context: Context): Notification.Style = Notification.BigTextStyle().bigText(text)
  }

  class MessagingStyle(private val user: Person) : Style() {
    private val messages = ArrayList<Message>()
    private var title: CharSequence? = null
    private var group: Boolean? = null

    class Message(val text: CharSequence?, val timestamp: Long, val person: Person?)

    fun setConversationTitle(conversationTitle: CharSequence?) = apply { title = conversationTitle }
    fun setGroupConversation(isGroupConversation: Boolean) = apply { group = isGroupConversation }
    fun addMessage(message: Message) = apply { messages += message }
    fun addMessage(text: CharSequence?, timestamp: Long, person: Person?) = addMessage(Message(text, timestamp, person))

    override fun toFramework(context: Context): Notification.Style =
      Notification.MessagingStyle(user.toAndroidPerson(context)).also { style ->
        style.setConversationTitle(title)
        group?.let { style.setGroupConversation(it) }
        messages.forEach { style.addMessage(it.text ?: "", it.timestamp, it.person?.toAndroidPerson(context)) }
      }
  }

  class Action private constructor(
    val icon: Int,
    val title: CharSequence?,
    val actionIntent: PendingIntent?,
    val semanticAction: Int,
    val showsUserInterface: Boolean,
  ) {
    companion object {
      const val SEMANTIC_ACTION_MARK_AS_READ = Notification.Action.SEMANTIC_ACTION_MARK_AS_READ
    }

    internal fun toFramework(context: Context): Notification.Action =
      Notification.Action.Builder(android.graphics.drawable.Icon.createWithResource(context, icon), title, actionIntent)
        .setSemanticAction(semanticAction)
        .build()

    class Builder(private val icon: Int, private val title: CharSequence?, private val intent: PendingIntent?) {
      private var semanticAction = Notification.Action.SEMANTIC_ACTION_NONE
      private var showsUserInterface = true

      fun setSemanticAction(action: Int) = apply { semanticAction = action }
      fun setShowsUserInterface(shows: Boolean) = apply { showsUserInterface = shows }
      fun build() = Action(icon, title, intent, semanticAction, showsUserInterface)
    }
  }
}
