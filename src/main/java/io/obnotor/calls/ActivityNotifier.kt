package io.obnotor.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * Native social-activity notifications: likes, comments, followers, lives,
 * meetings, promotions and wallet news.
 */
object ActivityNotifier {
    private const val TAG = "ActivityNotifier"
    const val CHANNEL_ID = "activity"

    /** Live starts and meetings use their own, higher-importance channel. */
    const val LIVE_CHANNEL_ID = "live"

    // The kinds this channel delivers.
    val KINDS = setOf(
        "post_like", "post_comment", "comment_reply", "comment_like",
        "post_mention", "comment_mention", "video_reply",
        "new_follower", "new_post", "post_gift", "gift_thanks",
        "live_started",
        "post_reach", "moderation",
        "meeting_started",
        "promote",
        "wallet",
    )

    // Kinds sent by a person: shown as a conversation with that person.
    private val PERSON_KINDS = setOf(
        "live_started",
        "post_like", "post_comment", "comment_reply", "comment_like",
        "post_mention", "comment_mention", "video_reply",
        "new_follower", "new_post",
        "post_gift", "gift_thanks",
        "meeting_started",
    )
    // Kinds collapsed into one row per subject.
    private val FOLDED_KINDS = setOf("post_like", "comment_like", "new_follower", "post_gift")
    // Kinds keyed per post and comment.
    private val OWN_NEWS_KINDS = setOf("post_comment", "comment_reply", "video_reply", "comment_mention")

    /** Comment-bearing kinds: a tap opens post+comment, not the bare post. */
    private val COMMENT_KINDS = setOf("post_comment", "comment_reply", "comment_like", "comment_mention")

    /** Shape the notification as a conversation: the incoming line carries
     *  the actor as a Person with avatar, and the row is bound to a
     *  conversation shortcut. */
    private fun asConversation(
        context: Context,
        builder: NotificationCompat.Builder,
        data: Map<String, String>,
        scope: AccountScope,
        title: String,
        body: String,
    ) {
        val isMeeting = data["type"] == "meeting_started"
        val avatar = AvatarLoader.loadBitmap(context, data["avatar_url"] ?: "")
            ?: DefaultAvatar.bitmap(isMeeting)
        val icon = IconCompat.createWithBitmap(avatar)
        // The name falls back from title to actor_name to "Obnotor".
        val name = title.ifEmpty { data["actor_name"] ?: "" }.ifEmpty { "Obnotor" }
        // Keyed by actor id so equal display names stay separate conversations.
        val key = "activity:${(data["actor_id"] ?: "").ifEmpty { name }}"
        val person = Person.Builder().setName(name).setKey(key).setIcon(icon).build()
        val me = scope.selfName()
        val self = Person.Builder().setName(me).setKey("self").build()
        // An empty body shows the actor's name as the message.
        val style = NotificationCompat.MessagingStyle(self)
            .addMessage(body.ifEmpty { name }, System.currentTimeMillis(), person)
        // The shortcut id set on the builder below comes from the same scope and key, which binds
        // the row to this shortcut.
        ConversationShortcuts.pushActivity(
            context, scope, key, name, icon, deepLink(data, scope),
        )
        builder
            .setStyle(style)
            .setLargeIcon(avatar)
            .setShortcutId(scope.shortcutId(key))
            .setLocusId(LocusIdCompat(scope.shortcutId(key)))
    }

    /** obnotor:// deep link for the kind, scoped to the account the
     *  notification was built for. */
    private fun deepLink(data: Map<String, String>, scope: AccountScope): Uri =
        Uri.parse(scope.withAs(deepLinkPath(data)))

    private fun deepLinkPath(data: Map<String, String>): String {
        if (data["type"] == "moderation") return "obnotor:///account-status"
        if (data["type"] == "wallet") return "obnotor:///wallet"
        if (data["type"] == "promote") {
            val promotionSeq = data["promotion_id"].orEmpty()
            return if (promotionSeq.isNotEmpty()) {
                "obnotor:///promotions/$promotionSeq"
            } else {
                "obnotor:///promotions"
            }
        }
        // Occurrence ids are used only for meeting_started.
        val occurrenceId = data["occurrence_id"].orEmpty()
        if (data["type"] == "meeting_started" && occurrenceId.isNotEmpty()) {
            return "obnotor:///meeting/$occurrenceId"
        }
        val postId = data["post_id"].orEmpty()
        // A reach milestone opens the post's insights.
        if (postId.isNotEmpty() && data["type"] == "post_reach") {
            return "obnotor:///p/$postId?insights=1"
        }
        // Comment-bearing pushes open the post with that comment. An absent
        // comment_id degrades to the bare post link.
        val commentId = data["comment_id"].orEmpty()
        if (postId.isNotEmpty() && commentId.isNotEmpty() && (data["type"] ?: "") in COMMENT_KINDS) {
            return "obnotor:///p/$postId?comment=${Uri.encode(commentId)}"
        }
        // For every remaining kind, a post id outranks session and channel ids.
        if (postId.isNotEmpty()) return "obnotor:///p/$postId"
        val sessionId = data["session_id"].orEmpty()
        if (sessionId.isNotEmpty()) return "obnotor:///live/$sessionId"
        // A new follower opens the follower's channel.
        val hostChannelId = data["actor_channel_id"].orEmpty()
        // New followers prefer actor_channel_id over channel_id.
        if (data["type"] == "new_follower" && hostChannelId.isNotEmpty()) {
            return "obnotor:///broadcast/$hostChannelId"
        }
        val channelId = data["channel_id"].orEmpty()
        if (channelId.isNotEmpty()) return "obnotor:///broadcast/$channelId"
        // With no usable id the feed tab opens.
        return "obnotor:///(tabs)/feed"
    }

    private fun ensureChannel(context: Context, channelId: String) {
        // Channels exist only from Android 8; earlier releases rely on the builder priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as is, so any settings the user changed are kept.
        if (nm.getNotificationChannel(channelId) != null) return
        val isLive = channelId == LIVE_CHANNEL_ID
        val ch = NotificationChannel(
            if (isLive) LIVE_CHANNEL_ID else CHANNEL_ID,
            if (isLive) "Lives" else "Activity",
            if (isLive) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = if (isLive) {
                "When somebody you follow goes live"
            } else {
                "Likes, comments and new followers"
            }
            enableVibration(true)
            // On a secure lock screen only a redacted row is shown.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannel(ch)
    }

    // Stable id per event: re-notifications for the same subject replace the
    // row instead of stacking.
    private fun notificationId(data: Map<String, String>, scope: AccountScope): Int {
        val type = data["type"] ?: ""
        // The first non-null key wins, so a key present with an empty value still stops the chain.
        // For example, post_id "" with session_id "5" gives subject "".
        val subject = data["post_id"]
            ?: data["session_id"]
            ?: data["occurrence_id"]
            ?: data["channel_id"]
            ?: ""
        // Folded kinds key per subject; own-news kinds per comment; the rest
        // per actor.
        val key = when (type) {
            in OWN_NEWS_KINDS -> "$type:$subject:${data["comment_id"] ?: ""}"
            in FOLDED_KINDS -> {
                // new_follower keys on channel_id, so every follower of one channel shares one
                // row, e.g. "new_follower:42".
                val base = when (type) {
                    "comment_like" -> data["comment_id"] ?: subject
                    "new_follower" -> data["channel_id"] ?: ""
                    else -> subject
                }
                "$type:$base"
            }
            else -> "$type:$subject:${data["actor_id"] ?: ""}"
        }
        // Account-prefixed so rows of different accounts never collide.
        return (scope.idPrefix() + key).hashCode()
    }

    /** Tapping the row opens the app at the kind's deep link. */
    private fun openIntent(context: Context, data: Map<String, String>, scope: AccountScope): PendingIntent {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN)
        launch.action = Intent.ACTION_VIEW
        launch.data = deepLink(data, scope)
        // SINGLE_TOP hands the link to an activity already on top instead of stacking a new copy.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The notification id doubles as request code, so each row keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the deep link when a row is replaced, and Android 12
        // requires a mutability flag.
        return PendingIntent.getActivity(
            context,
            notificationId(data, scope),
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** True when [type] is a kind this channel owns. */
    fun handles(type: String?): Boolean = type != null && type in KINDS

    /**
     * Show a social-activity row. Title and body arrive finished in the
     * payload; nothing is formatted here.
     */
    fun show(context: Context, data: Map<String, String>, scope: AccountScope = AccountScope.LEGACY) {
        val type = data["type"] ?: ""

        // Unknown or missing kinds post nothing.
        if (!handles(type)) return

        val resolvedTitle = data["title"] ?: ""
        val resolvedBody = data["body"] ?: ""
        // An empty delivery posts nothing.
        if (resolvedTitle.isEmpty() && resolvedBody.isEmpty()) {
            return
        }
        // Lives and meetings go to the high-importance channel, and the matching builder priority
        // covers releases without channels.
        val isLiveKind = type == "live_started" || type == "meeting_started"
        val channelId = if (isLiveKind) LIVE_CHANNEL_ID else CHANNEL_ID
        // This must run before notify, because from Android 8 a row on a channel that was never
        // created is not shown.
        ensureChannel(context, channelId)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(MessageNotifier.smallIcon(context))
            .setContentTitle(resolvedTitle)
            .setContentText(resolvedBody)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setPriority(if (isLiveKind) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (isLiveKind) NotificationCompat.CATEGORY_EVENT else NotificationCompat.CATEGORY_SOCIAL)
            .setContentIntent(openIntent(context, data, scope))
            .setGroup(scope.activityGroup())
        scope.subText()?.let { builder.setSubText(it) }
        // Other kinds use big text so long bodies can expand.
        if (type in PERSON_KINDS) {
            asConversation(context, builder, data, scope, resolvedTitle, resolvedBody)
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(resolvedBody))
        }

        // Posting errors, including a refused notification permission, are logged and never reach
        // the caller.
        try {
            NotificationManagerCompat.from(context)
                .notify(notificationId(data, scope), builder.build())
        } catch (e: SecurityException) {
            Log.w(TAG, "notification permission refused", e)
        } catch (e: Throwable) {
            Log.w(TAG, "activity notification failed", e)
        }
    }
}
