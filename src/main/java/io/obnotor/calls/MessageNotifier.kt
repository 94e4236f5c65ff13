package io.obnotor.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.graphics.drawable.IconCompat

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts Obnotor message notifications as MessagingStyle conversations built from
 * the stored rolling thread ([ObnotorMessageStore]), posts missed-call
 * notifications, and sends read / delivered receipts.
 *
 * Receivers pass the [AccountScope] their payload belongs to; callers without
 * one use [AccountScope.LEGACY].
 *
 * A message is first rendered from cached avatars only; when an avatar on the
 * thread is not cached yet, one background pass re-renders the conversation
 * with avatar downloads allowed.
 */
object MessageNotifier {
    private const val TAG = "MessageNotifier"
    const val CHANNEL_ID = "messages"
    const val ACTION_MARK_READ = "io.obnotor.calls.MARK_READ"
    const val ACTION_DISMISSED = "io.obnotor.calls.MESSAGE_DISMISSED"

    // Extras carried by the action PendingIntents.
    const val EXTRA_CHANNEL_ID = "obnotor_channel_id"
    const val EXTRA_MESSAGE_ID = "obnotor_message_id"
    // The scope's account; absent when the scope has none.
    const val EXTRA_ACCOUNT_ID = "obnotor_account_id"

    /** Notification id of a conversation: the hash of its channel id. */
    fun notificationId(channelId: String): Int = channelId.hashCode()

    /** The app's notification drawable, falling back to the system chat icon. */
    internal fun smallIcon(context: Context): Int {
        // The first drawable found wins; getIdentifier returns 0 for a missing name.
        for (name in arrayOf("notification_icon", "ic_notification")) {
            val id = context.resources.getIdentifier(name, "drawable", context.packageName)
            if (id != 0) return id
        }
        return android.R.drawable.stat_notify_chat
    }

    private fun ensureChannel(context: Context) {
        // Channels do not exist before O; there the builder's priority applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched. Android keeps a created channel's importance and
        // sound under the user's control, so edits below reach only new installs.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        // IMPORTANCE_HIGH so messages can present as heads-up.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = "Chat messages"
        channel.enableVibration(true)
        // No delay, buzz 150 ms, pause 100 ms, buzz 150 ms.
        channel.vibrationPattern = longArrayOf(0, 150, 100, 150)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        nm.createNotificationChannel(channel)
    }

    /**
     * One MessagingStyle render of the whole stored conversation. The
     * notification id comes from [AccountScope.notificationId], so a repeat
     * render updates the same notification.
     */
    private fun render(
        context: Context,
        scope: AccountScope,
        channelId: String,
        messageId: String,
        conversation: ObnotorMessageStore.Conversation,
        silent: Boolean,
        allowDownload: Boolean,
    ) {
        ensureChannel(context)

        val latest = conversation.messages.lastOrNull()
        // One IconCompat per avatar URL, reused across bubbles.
        val icons = HashMap<String, IconCompat?>()
        val myPerson = Person.Builder()
            .setName(scope.selfName())
            .setKey("self")
            .build()
        val style = NotificationCompat.MessagingStyle(myPerson)
        if (conversation.isGroup) {
            style.setConversationTitle(conversation.title)
            style.setGroupConversation(true)
        }
        for (entry in conversation.messages) {
            // Entries sharing a URL reuse one icon, and all empty-URL entries share one default
            // avatar.
            val icon = icons.getOrPut(entry.avatarUrl) {
                renderPhoto(allowDownload, context, entry.avatarUrl)?.let { IconCompat.createWithBitmap(it) }
                    ?: DefaultAvatar.icon(false)
            }
            val person = Person.Builder()
                .setName(entry.sender)
                .setKey(entry.sender)
                .setIcon(icon)
                .build()
            style.addMessage(NotificationCompat.MessagingStyle.Message(entry.body, entry.timestamp, person))
        }

        // The large icon: group photo or the latest sender's photo, else generic.
        val largeIcon = if (conversation.isGroup) {
            renderPhoto(allowDownload, context, conversation.avatarUrl) ?: DefaultAvatar.bitmap(true)
        } else {
            // With no messages, latest is null and the empty URL falls through to the default
            // bitmap.
            renderPhoto(allowDownload, context, latest?.avatarUrl ?: "") ?: DefaultAvatar.bitmap(false)
        }

        // Publish the chat as a conversation shortcut (not for official chats).
        // foreground = the scope is the active account.
        if (!conversation.isOfficial) {
            // The legacy, unscoped account always counts as foreground.
            val foreground = if (!scope.isScoped) {
                true
            } else {
                // If there is no auth index, activeId is null, so a scoped account is not
                // foreground.
                scope.accountId == ObnotorAuthStore.index(context)?.activeId
            }
            ConversationShortcuts.push(
                context,
                scope,
                channelId,
                conversation.title,
                IconCompat.createWithBitmap(largeIcon),
                foreground,
            )
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon(context))
            .setLargeIcon(largeIcon)
            .setStyle(style)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setWhen(latest?.timestamp ?: System.currentTimeMillis())
            .setShowWhen(true)
            // A tap opens the chat through its deep link.
            .setContentIntent(openChatIntent(context, scope, channelId, messageId))
            .setDeleteIntent(actionIntent(context, scope, ACTION_DISMISSED, channelId, messageId))
            .addAction(
                NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_view,
                    "Mark as read",
                    actionIntent(context, scope, ACTION_MARK_READ, channelId, messageId),
                )
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                    .setShowsUserInterface(false)
                    .build(),
            )
            .setShortcutId(scope.shortcutId(channelId))
            .setLocusId(LocusIdCompat(scope.shortcutId(channelId)))
            // true == quiet update of the thread.
            .setOnlyAlertOnce(silent)
        scope.subText()?.let { builder.setSubText(it) }
        scope.messageGroup()?.let { builder.setGroup(it) }

        // notify throws SecurityException when the app may not post notifications; the render is
        // dropped and only logged.
        try {
            NotificationManagerCompat.from(context).notify(
                scope.notificationId(channelId),
                builder.build(),
            )
        } catch (e: SecurityException) {
            // Posting notifications is not permitted.
            Log.w(TAG, "notification blocked", e)
        }
    }

    /** Avatar bitmap: a network load when allowed, else cache only; null for
     *  an empty URL. */
    private fun renderPhoto(allowDownload: Boolean, context: Context, url: String): Bitmap? {
        if (url.isEmpty()) return null
        return if (allowDownload) {
            AvatarLoader.loadBitmap(context, url)
        } else {
            AvatarLoader.cachedBitmap(context, url)
        }
    }

    /** Launches the app with the chat's deep link. */
    private fun openChatIntent(
        context: Context,
        scope: AccountScope,
        channelId: String,
        messageId: String,
    ): PendingIntent {
        // If the package has no launcher intent, a bare ACTION_MAIN is used; the action is then
        // overwritten below.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN)
        launch.action = Intent.ACTION_VIEW
        launch.data = deepLink(scope, channelId, messageId)
        // SINGLE_TOP hands the deep link to an already-top activity instead of stacking a second
        // copy.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Per-conversation request code so two chats' taps don't collide.
        return PendingIntent.getActivity(
            context,
            scope.notificationId(channelId),
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** The chat screen's deep link, with the message id URL-encoded. */
    private fun deepLink(scope: AccountScope, channelId: String, messageId: String): Uri {
        // An empty id is passed on as "" unencoded; otherwise reserved characters are escaped
        // before going into the link.
        val encMessage = if (messageId.isNotEmpty()) Uri.encode(messageId) else ""
        return Uri.parse(scope.chatLink(channelId, encMessage))
    }

    private fun actionIntent(
        context: Context,
        scope: AccountScope,
        action: String,
        channelId: String,
        messageId: String,
    ): PendingIntent {
        val intent = Intent(context, ObnotorMessageActionReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_CHANNEL_ID, channelId)
            .putExtra(EXTRA_MESSAGE_ID, messageId)
        // The receiver files the receipt in this account.
        scope.accountId?.let { intent.putExtra(EXTRA_ACCOUNT_ID, it) }
        // The salt keeps two accounts' otherwise-identical (action, channel)
        // actions on two distinct PendingIntents.
        val requestCode = (scope.salt() + channelId + action).hashCode()
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Appends the pushed message to its stored conversation and renders it
     * from cached avatars. When the conversation's or a sender's avatar is not
     * cached yet, queues one background re-render that may download them.
     */
    internal fun showNotification(
        context: Context,
        data: Map<String, String>,
        scope: AccountScope = AccountScope.LEGACY,
    ) {
        // Without a channel id, nothing is stored, posted or queued.
        val channelId = data["channel_id"] ?: return
        val messageId = data["message_id"] ?: ""
        val isGroup = data["is_group"] == "true"
        // An absent or empty sender name both become "Someone".
        val sender = data["sender_name"]?.ifEmpty { null } ?: "Someone"
        val senderAvatar = data["avatar_url"] ?: ""
        val channelAvatar = data["channel_avatar_url"] ?: ""
        val isOfficial = data["is_official"] == "true"
        // A non-empty preview wins over body. An empty preview falls through to body, and if both
        // are absent the body is "".
        val body = (data["preview"]?.ifEmpty { null } ?: data["body"]) ?: ""
        // 1:1 threads are titled with the sender's name.
        val title = if (isGroup) data["title"] ?: "" else sender
        val quiet = data["quiet"] == "true"

        val entry = ObnotorMessageStore.Entry(
            messageId = messageId,
            sender = sender,
            avatarUrl = senderAvatar,
            body = body,
            timestamp = System.currentTimeMillis(),
        )
        val conversation =
            ObnotorMessageStore.append(context, scope, channelId, title, isGroup, channelAvatar, isOfficial, entry)
        // The first post uses cached avatars only; `quiet` decides whether this post alerts. It
        // waits for an avatar pass under way, so that pass never posts an older thread over it.
        synchronized(renderLock) { render(context, scope, channelId, messageId, conversation, quiet, false) }

        // Skip the background pass once every avatar on this thread is cached.
        if ((conversation.avatarUrl.isEmpty() || AvatarLoader.isCached(context, conversation.avatarUrl)) &&
            conversation.messages.none { it.avatarUrl.isNotEmpty() && !AvatarLoader.isCached(context, it.avatarUrl) }
        ) return
        worker.execute {
            try {
                synchronized(renderLock) {
                    // Re-reads the store instead of reusing `conversation`, so messages appended
                    // since the first render are included. A null result means the thread was
                    // cleared (dismissed), and the notification is not brought back.
                    val latest = ObnotorMessageStore.read(context, scope, channelId) ?: return@execute
                    // Silent so the avatar pass only swaps in pictures and doesn't alert a second
                    // time.
                    render(context, scope, channelId, messageId, latest, silent = true, allowDownload = true)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "avatar pass failed", e)
            }
        }
    }

    /**
     * Replaces one stored message's body (e.g. once it has been decrypted) in
     * the active account's thread and quietly re-renders the conversation.
     */
    fun updateBody(context: Context, channelId: String, messageId: String, body: String) {
        // An empty channel, message or body is ignored before any work is queued.
        if (channelId.isEmpty()) return
        if (messageId.isEmpty()) return
        if (body.isEmpty()) return
        worker.execute {
            try {
                // The active account is resolved when the task runs, not when it is queued.
                val scope = AccountScope.active(ObnotorAuthStore.index(context))
                val conversation =
                    ObnotorMessageStore.updateBody(context, scope, channelId, messageId, body) ?: run {
                        // The thread is gone from the store; don't bring its
                        // notification back.
                        Log.d(TAG, "decrypt landed after the notification went away; ignoring")
                        return@execute
                    }
                render(context, scope, channelId, messageId, conversation, silent = true, allowDownload = false)
            } catch (e: Throwable) {
                Log.w(TAG, "notification update failed", e)
            }
        }
    }

    /**
     * Retracts one message from the active account's thread, then re-renders
     * the conversation or cancels it if no message remains.
     */
    fun retract(context: Context, channelId: String, messageId: String) {
        if (channelId.isEmpty()) return
        if (messageId.isEmpty()) return
        worker.execute {
            try {
                val scope = AccountScope.active(ObnotorAuthStore.index(context))
                val remaining =
                    ObnotorMessageStore.remove(context, scope, channelId, messageId) ?: return@execute
                // Once no message remains, the notification is cancelled instead of re-posted as
                // an empty MessagingStyle.
                if (remaining.messages.isEmpty()) {
                    NotificationManagerCompat.from(context).cancel(scope.notificationId(channelId))
                } else {
                    // The newest remaining message becomes the id for tap, dismiss and mark-read,
                    // so these no longer name the retracted one.
                    render(context, scope, channelId, remaining.messages.last().messageId,
                        remaining, silent = true, allowDownload = false)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "notification retract failed", e)
            }
        }
    }

    /** Posts a `/delivered/` receipt for one message. */
    fun postDeliveredReceipt(
        context: Context,
        channelId: String,
        messageId: String,
        accountId: Long? = null,
    ) {
        if (channelId.isEmpty()) return
        if (messageId.isEmpty()) return
        // For message id m1 the body is {"message_ids":["m1"]}.
        val body = JSONObject().put("message_ids", JSONArray().put(messageId)).toString()
        postJson(context, accountId, "/v1/channels/$channelId/delivered/", body)
    }

    /** Posts a `/read/` receipt for the chat, naming the message when known. */
    fun postReadReceipt(
        context: Context,
        channelId: String,
        messageId: String,
        accountId: Long? = null,
    ) {
        if (channelId.isEmpty()) return
        // Without a message id, the read receipt for the whole chat sends an empty JSON object.
        val body = if (messageId.isEmpty()) "{}"
        else JSONObject().put("message_id", messageId).toString()
        postJson(context, accountId, "/v1/channels/$channelId/read/", body)
    }

    /** Dismisses the chat in the active account: clears its stored thread and
     *  cancels its notification. */
    fun dismissActive(context: Context, channelId: String) {
        if (channelId.isEmpty()) return
        dismiss(context, channelId, AccountScope.active(ObnotorAuthStore.index(context)))
    }

    /** Clears the stored thread and cancels its notification. */
    internal fun dismiss(
        context: Context,
        channelId: String,
        scope: AccountScope = AccountScope.LEGACY,
    ) {
        // Clears the store before cancelling. An avatar pass still queued on worker then finds no
        // thread and does not re-post the notification.
        ObnotorMessageStore.clear(context, scope, channelId)
        NotificationManagerCompat.from(context).cancel(scope.notificationId(channelId))
    }

    /** Posts a missed-call notification whose tap opens the calls tab. The
     *  notification id is keyed by the scope's id prefix and the call id. */
    internal fun showMissedCall(
        context: Context,
        payload: Map<String, String>,
        scope: AccountScope = AccountScope.LEGACY,
    ) {
        val callId = payload["call_id"] ?: ""
        val title = payload["title"].orEmpty().ifEmpty { "Missed call" }
        val body = payload["body"] ?: ""
        ensureChannel(context)

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN)
        launch.action = Intent.ACTION_VIEW
        launch.data = Uri.parse(scope.withAs("obnotor:///(tabs)/calls"))
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The prefix keeps two accounts' missed calls apart. A payload without call_id yields
        // prefix + "missed:", so such notifications replace one another.
        val id = ("${scope.idPrefix()}missed:$callId").hashCode()
        val pending = PendingIntent.getActivity(
            context,
            id,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon(context))
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
        scope.subText()?.let { builder.setSubText(it) }
        scope.messageGroup()?.let { builder.setGroup(it) }
        val notification = builder.build()
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "missed-call notification blocked", e)
        }
    }

    /** `POST base + path` with the bearer token of [accountId] (the active
     *  account when null), on a detached thread. Skipped without a token or
     *  base URL; request failures are only logged. */
    private fun postJson(context: Context, accountId: Long?, path: String, body: String) {
        // A null accountId uses the active account's token.
        val token = if (accountId == null) ObnotorAuthStore.token(context)
        else ObnotorAuthStore.tokenFor(context, accountId)
        val base = ObnotorAuthStore.baseUrl(context)
        if (token.isNullOrEmpty() || base.isNullOrEmpty()) {
            Log.w(TAG, "no auth context; skipping POST $path")
            return
        }
        // Receipts get their own thread rather than worker, so they never wait behind queued
        // avatar downloads.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // Path always starts with "/", so a trailing slash on base is dropped to avoid
                // "//".
                val url = "${base.trimEnd('/')}$path"
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // 8 s for connect and for read, so a stalled server ends the thread with an
                    // exception that gets logged.
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/json")
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the status. Non-2xx is
                // logged only, and nothing is retried.
                val code = conn.responseCode
                if (code !in 200..299) Log.w(TAG, "POST $path http $code")
            } catch (e: Exception) {
                Log.w(TAG, "POST $path failed", e)
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * One thread runs every queued render, body update and retract in submission order, so two of
     * them never post the same conversation at once.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /** Held by a first post and by an avatar pass from its read of the store to its post. */
    private val renderLock = Any()
}
