/*
 * Runs the foreground service that shows the ongoing-call notification while a call is active.
 * start() passes the title and video flag as intent extras, and onStartCommand reads them and
 * builds the notification. It then moves the service into the foreground, trying narrower service
 * types until the platform accepts one. stop() ends the service, and onDestroy removes the
 * notification. Both companion helpers catch and log exceptions, so callers never see a failure.
 */
package io.obnotor.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the in-call mic/camera capture allowed on Android 11+ once the
 * app is backgrounded.
 */
class OngoingCallService : android.app.Service() {
  /**
   * Binding is not supported; the service is only ever started through start().
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or a missing extra gives an empty title, which buildNotification replaces with
    // "Obnotor".
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: ""
    val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false
    val notification = buildNotification(title, video)
    // If no foreground type was accepted, the service stops itself instead of running without a
    // foreground notification.
    if (!enterForeground(notification, video)) {
      stopSelf()
    }
    // START_NOT_STICKY means the system does not recreate a killed service, which would come back
    // without the call extras.
    return android.app.Service.START_NOT_STICKY
  }

  override fun onDestroy() {
    // STOP_FOREGROUND_REMOVE also removes the ongoing notification when the service ends.
    stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  @Suppress("DEPRECATION")
  private fun enterForeground(notification: Notification, needsCamera: Boolean): Boolean {
    // Below API 29, startForeground takes no service-type argument, so there is a single attempt.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return try {
        startForeground(NOTIFICATION_ID, notification)
        true
      } catch (e: Exception) {
        Log.w(TAG, "startForeground failed", e)
        false
      }
    }

    // Request the richest combination first, fall back when the platform refuses.
    // API 29 does not define FGS_TYPE_CAMERA/MICROPHONE yet (the flags exist from 30),
    // so include the bits only when the running SDK defines them.
    var base = 0
    // The microphone bit is only added on API 30 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      base = base or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    }
    var withCamera = base
    // The camera bit is added only for video calls.
    if (needsCamera && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      withCamera = withCamera or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
    }
    // For a video call on API 30 the list is mic|camera|phone, then mic|phone, then phone. For an
    // audio call the first two entries are equal, and distinct() leaves mic|phone and phone. On
    // API 29 all three are phone, so only one is tried.
    val candidates = listOf(
      withCamera or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
      base or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
      ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
    ).distinct()
    for (type in candidates) {
      try {
        startForeground(NOTIFICATION_ID, notification, type)
        // Logs when only a reduced type set was accepted.
        if (type != candidates.first()) {
          Log.w(TAG, "started with reduced types $type")
        }
        return true
      } catch (e: Exception) {
        Log.w(TAG, "startForeground types=$type refused", e)
      }
    }
    // Reached only when every candidate threw.
    return false
  }

  private fun buildNotification(calleeName: String, video: Boolean): Notification {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created once, on API 26 and later. After that the existing channel is reused
    // as it is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      manager.getNotificationChannel(CHANNEL_ID) == null
    ) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Ongoing calls",
        NotificationManager.IMPORTANCE_LOW,
      )
      channel.setShowBadge(false)
      manager.createNotificationChannel(channel)
    }

    // The launch intent can be null, and then the notification has no tap action.
    val tapIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }
    val tapPendingIntent = tapIntent?.let {
      // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
      // request code.
      PendingIntent.getActivity(
        this,
        NOTIFICATION_ID,
        it,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }

    // The chronometer counts up from the time this notification is built.
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(MessageNotifier.smallIcon(this))
      .setContentTitle(calleeName.ifEmpty { "Obnotor" })
      .setContentText(if (video) "Ongoing video call" else "Ongoing call")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(true)
      .setWhen(System.currentTimeMillis())
      .setUsesChronometer(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(tapPendingIntent)
      .build()
  }

  companion object {
    private const val TAG = "ObnotorOngoingCall"
    private const val CHANNEL_ID = "calls_ongoing"
    /**
     * Every startForeground call uses this id, so repeated starts update one notification.
     */
    private const val NOTIFICATION_ID = 5133123
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_VIDEO = "video"

    /**
     * On API 26 and later, startForegroundService is used. Start failures are logged and
     * swallowed.
     */
    fun start(context: Context, title: String, video: Boolean) {
      val intent = Intent(context, OngoingCallService::class.java)
        .putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_VIDEO, video)
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ContextCompat.startForegroundService(context, intent)
        } else {
          context.startService(intent)
        }
      } catch (e: Exception) {
        Log.w(TAG, "could not start ongoing-call service", e)
      }
    }

    /**
     * Stopping the service leads to onDestroy, which removes the notification.
     */
    fun stop(context: Context) {
      try {
        context.stopService(Intent(context, OngoingCallService::class.java))
      } catch (e: Exception) {
        Log.w(TAG, "could not stop ongoing-call service", e)
      }
    }
  }
}
