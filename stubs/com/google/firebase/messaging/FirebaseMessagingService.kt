// Stand-in for Firebase Messaging's FirebaseMessagingService (served only as an AAR). Firebase
// starts it for each push (action MESSAGING_EVENT, the message's data as extras) and for each new
// token (action NEW_TOKEN, extra "token"); here the host example or a test plays Firebase.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
  open fun onMessageReceived(message: RemoteMessage) {}

  open fun onNewToken(token: String) {}

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
      ACTION_NEW_TOKEN -> intent.getStringExtra("token")?.let {
        FirebaseMessaging.issued = it
        onNewToken(it)
      }
    }
    stopSelf(startId)
    return START_NOT_STICKY
  }

  companion object {
    const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
    const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
  }
}
