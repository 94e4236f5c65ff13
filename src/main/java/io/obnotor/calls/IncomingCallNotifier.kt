/*
 * Posts and removes the notification for a ringing call. The notification id is derived from the
 * call id, so cancel removes what show posted and a repeated show replaces it. show first ensures
 * the high-importance channel exists, then posts a notification whose tap and full-screen intents
 * open the app. Its Decline and Answer actions are broadcasts to the call action receiver carrying
 * the call id and, when given, the account. launchApp and the content intent share launchIntent.
 */
package io.obnotor.calls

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

/**
 * The incoming-call notification of a ringing self-managed call (Telecom draws none): full
 * screen over the lock screen, with Decline and Answer, whose broadcasts reach
 * [ObnotorCallActionReceiver].
 */
object IncomingCallNotifier {
  private const val TAG = "IncomingCallNotifier"
  private const val CHANNEL_ID = "calls_incoming"
  const val ACTION_ANSWER = "io.obnotor.calls.ANSWER"
  const val ACTION_DECLINE = "io.obnotor.calls.DECLINE"

  private fun notificationId(callId: String): Int = "call:$callId".hashCode()

  /** Shows the ringing call; [toAccount] (the account it rang for, if any) rides on its actions. */
  fun show(context: Context, callId: String, callerName: String, isVideo: Boolean, toAccount: Long?, peerName: String) {
    val nm = context.getSystemService(NotificationManager::class.java)
    // Channels exist only from Android O; the channel is created once and reused afterwards.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm?.getNotificationChannel(CHANNEL_ID) == null) {
      nm?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH))
    }
    // A per-call request code keeps each call's PendingIntent distinct, and UPDATE_CURRENT
    // refreshes it when the call is shown again.
    val open = PendingIntent.getActivity(
      context, notificationId(callId), launchIntent(context, null),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val kind = if (isVideo) "Incoming video call" else "Incoming call"
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(MessageNotifier.smallIcon(context))
      .setContentTitle(peerName)
      // A call for another account keeps the display name's " - to <label>".
      .setContentText(kind + callerName.removePrefix(peerName))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setContentIntent(open)
      .setFullScreenIntent(open, true)
      .addAction(action(context, ACTION_DECLINE, "Decline", callId, toAccount))
      .addAction(action(context, ACTION_ANSWER, "Answer", callId, toAccount))
    // A SecurityException from posting is logged, and no notification is shown.
    try {
      NotificationManagerCompat.from(context).notify(notificationId(callId), builder.build())
    } catch (e: SecurityException) {
      Log.w(TAG, "incoming-call notification blocked", e)
    }
  }

  fun cancel(context: Context, callId: String) {
    NotificationManagerCompat.from(context).cancel(notificationId(callId))
  }

  /** Brings the app to the front, at [uri] when one is given. */
  fun launchApp(context: Context, uri: Uri? = null) {
    try {
      context.startActivity(launchIntent(context, uri))
    } catch (e: Exception) {
      Log.w(TAG, "could not open the app", e)
    }
  }

  private fun launchIntent(context: Context, uri: Uri?): Intent {
    // Uses the package's launcher intent, or a bare MAIN intent limited to the package when none
    // exists.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
      ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
    // With a URI, the action becomes VIEW with that URI as data.
    if (uri != null) intent.setAction(Intent.ACTION_VIEW).data = uri
    // NEW_TASK allows starting from a non-activity context; SINGLE_TOP reuses an activity already
    // on top.
    return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
  }

  private fun action(context: Context, action: String, title: String, callId: String, toAccount: Long?): NotificationCompat.Action {
    val intent = Intent(context, ObnotorCallActionReceiver::class.java)
      .setAction(action)
      .putExtra("obnotor_call_id", callId)
    // The account travels as a string extra and is left out when null.
    toAccount?.let { intent.putExtra("obnotor_to", it.toString()) }
    // The request code comes from action plus call id, so Decline and Answer, and different calls,
    // each get their own PendingIntent.
    val pending = PendingIntent.getBroadcast(
      context, (action + callId).hashCode(), intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    return NotificationCompat.Action.Builder(android.R.drawable.sym_action_call, title, pending).build()
  }
}
