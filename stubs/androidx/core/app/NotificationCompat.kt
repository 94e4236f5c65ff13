// Stand-in for androidx.core's NotificationCompat (served only as an Android AAR): the members the
// modules call, handing on to the framework's Notification.Builder, Notification.Action and
// Notification.Style.
@file:Suppress("DEPRECATION")

package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import androidx.core.content.LocusIdCompat

/**
 * Passes each builder, action and style call straight to the framework's Notification classes,
 * with no API-level checks. A Style becomes its framework style only when setStyle is called.
 */
object NotificationCompat {
  const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC
  const val PRIORITY_LOW = Notification.PRIORITY_LOW
  const val PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT
  const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
  const val PRIORITY_MAX = Notification.PRIORITY_MAX
  const val CATEGORY_CALL = Notification.CATEGORY_CALL
  const val CATEGORY_MISSED_CALL = Notification.CATEGORY_MISSED_CALL
  const val CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE
  const val CATEGORY_EVENT = Notification.CATEGORY_EVENT
  const val CATEGORY_SOCIAL = Notification.CATEGORY_SOCIAL

  /**
   * Unlike androidx, which checks the API level and skips what the device lacks, this stub calls
   * the framework directly: this constructor needs API 26, setLocusId needs API 29, and an
   * action's setSemanticAction needs API 28.
   */
  class Builder(private val context: Context, channelId: String) {
    /** The framework builder that does the work. */
    private val platform = Notification.Builder(context, channelId)

    fun setContentTitle(title: CharSequence?) = apply { platform.setContentTitle(title) }
    fun setContentText(text: CharSequence?) = apply { platform.setContentText(text) }
    fun setSubText(text: CharSequence?) = apply { platform.setSubText(text) }
    fun setSmallIcon(icon: Int) = apply { platform.setSmallIcon(icon) }
    fun setLargeIcon(icon: Bitmap?) = apply { platform.setLargeIcon(icon) }
    fun setContentIntent(intent: PendingIntent?) = apply { platform.setContentIntent(intent) }
    fun setDeleteIntent(intent: PendingIntent?) = apply { platform.setDeleteIntent(intent) }
    fun setFullScreenIntent(intent: PendingIntent?, highPriority: Boolean) = apply { platform.setFullScreenIntent(intent, highPriority) }
    fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { platform.setOnlyAlertOnce(onlyAlertOnce) }
    fun setOngoing(ongoing: Boolean) = apply { platform.setOngoing(ongoing) }
    fun setAutoCancel(autoCancel: Boolean) = apply { platform.setAutoCancel(autoCancel) }
    fun setShowWhen(show: Boolean) = apply { platform.setShowWhen(show) }
    fun setWhen(time: Long) = apply { platform.setWhen(time) }
    fun setUsesChronometer(b: Boolean) = apply { platform.setUsesChronometer(b) }
    fun setVisibility(visibility: Int) = apply { platform.setVisibility(visibility) }
    fun setPriority(priority: Int) = apply { platform.setPriority(priority) }
    fun setCategory(category: String?) = apply { platform.setCategory(category) }
    fun setGroup(groupKey: String?) = apply { platform.setGroup(groupKey) }
    fun setShortcutId(id: String?) = apply { platform.setShortcutId(id) }
    fun setLocusId(locusId: LocusIdCompat?) = apply { platform.setLocusId(locusId?.toLocusId()) }
    fun addAction(action: Action) = apply { platform.addAction(action.toPlatform(context)) }
    fun setStyle(style: Style?) = apply { platform.setStyle(style?.toPlatform()) }
    fun build(): Notification = platform.build()
  }

  class Action(
    private val icon: Int,
    private val title: CharSequence?,
    private val actionIntent: PendingIntent?,
    private val semanticAction: Int = SEMANTIC_ACTION_NONE,
  ) {
    internal fun toPlatform(context: Context): Notification.Action =
      Notification.Action.Builder(Icon.createWithResource(context, icon), title, actionIntent)
        .setSemanticAction(semanticAction)
        .build()

    class Builder(private val icon: Int, private val title: CharSequence?, private val intent: PendingIntent?) {
      private var semanticAction = SEMANTIC_ACTION_NONE

      fun setSemanticAction(action: Int) = apply { semanticAction = action }

      /** The framework's action has no such flag: nothing here reads it. */
      fun setShowsUserInterface(@Suppress("UNUSED_PARAMETER") shows: Boolean) = this
      fun build() = Action(icon, title, intent, semanticAction)
    }

    companion object {
      private const val SEMANTIC_ACTION_NONE = Notification.Action.SEMANTIC_ACTION_NONE
      const val SEMANTIC_ACTION_MARK_AS_READ = Notification.Action.SEMANTIC_ACTION_MARK_AS_READ
    }
  }

  abstract class Style {
    /** The framework style that this one stands for. */
    abstract fun toPlatform(): Notification.Style
  }

  class BigTextStyle : Style() {
    private var text: CharSequence? = null

    fun bigText(cs: CharSequence?) = apply { text = cs }

    override fun toPlatform(): Notification.Style = Notification.BigTextStyle().bigText(text)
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

    override fun toPlatform(): Notification.Style =
      Notification.MessagingStyle(user.toAndroidPerson()).also { style ->
        style.setConversationTitle(title)
        group?.let { style.setGroupConversation(it) }
        messages.forEach { style.addMessage(it.text ?: "", it.timestamp, it.person?.toAndroidPerson()) }
      }
  }
}
