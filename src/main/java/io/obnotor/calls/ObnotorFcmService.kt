package io.obnotor.calls

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.delegates.FirebaseMessagingDelegate

/**
 * FCM entry point. call_incoming rings through Telecom (or is handed to the
 * app while it is in the foreground), call_missed ends ringing and posts the
 * missed-call row, chat messages are notified, dispatched or decrypted
 * headlessly according to ChatPushPlan, to_device goes to the headless
 * decrypt service, activity kinds get their own notification, and anything
 * else is forwarded to expo-notifications.
 */
class ObnotorFcmService : FirebaseMessagingService() {

  @android.annotation.SuppressLint("MissingPermission")
  private fun ringIncoming(data: Map<String, String>, scope: AccountScope, route: PushRoute) {
    val callId = data["call_id"] ?: return
    val callerName = data["caller_name"] ?: "Incoming call"
    val kind = data["kind"] ?: "audio"
    val toAccount = AccountRouting.parseTo(data["to"])

    // displayName goes to Telecom as the shown name. The raw callerName builds the address and the
    // peer name.
    val displayName = AccountRouting.callDisplayName(callerName, scope)

    // Already in a call: decline this one for its account.
    if (route is PushRoute.Other && ObnotorCallsBridge.hasCallInProgress()) {
      Log.d("ObnotorFcmService", "busy - declining $callId for account ${route.account.id}")
      CallDecline.post(applicationContext, callId, route.account.id, busy = true)
      return
    }

    // This uses the cached handle, or registers the account now. It is null below API 26 or on
    // registration failure, and the call is then not rung.
    val handle = ObnotorCallsBridge.phoneAccountHandle ?: ensurePhoneAccountRegistered(applicationContext)
    if (handle == null) {
      Log.w("ObnotorFcmService", "Phone account registration failed; cannot ring")
      return
    }
    val extras =
        Bundle().apply {
          putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("obnotor", callerName, null))
        }
    val incomingExtras =
        Bundle().apply {
          putString("obnotor_call_id", callId)
          putString("obnotor_caller_name", displayName)
          putString("obnotor_kind", kind)
          if (toAccount != null) {
            putString("obnotor_to", toAccount.toString())
            putString("obnotor_peer_name", callerName)
          }
          // Ring-ack data; the ack is posted from onCreateIncomingConnection.
          putString("obnotor_ring_ack", data["ring_ack"])
          putString("obnotor_ring_ack_url", data["ring_ack_url"])
        }
    extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, incomingExtras)
    // Without a TelecomManager the push is dropped with no log.
    val telecom = applicationContext.getSystemService(TelecomManager::class.java) ?: return
    try {
      telecom.addNewIncomingCall(handle, extras)
    } catch (e: SecurityException) {
      Log.e("ObnotorFcmService", "MANAGE_OWN_CALLS not granted; cannot ring", e)
    }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    // Route by the recipient account; suppressed pushes are dropped.
    val index = ObnotorAuthStore.index(applicationContext)
    val route = AccountRouting.route(index, data["to"])
    if (route is PushRoute.Suppress) {
      Log.d("ObnotorFcmService", "suppressed ${data["type"]} for account ${data["to"]}")
      return
    }
    // A background account is scoped by its own id and label. Otherwise the scope comes from the
    // index and the "to" field.
    val recipientScope =
        if (route is PushRoute.Other) {
          AccountScope.scopedTo(route.account.id, route.account.label)
        } else {
          AccountScope.forPush(index, data["to"])
        }
    when (data["type"]) {
      "call_incoming" -> {
        // Calls for a background account always ring through Telecom, even while the app is in the
        // foreground.
        if (route !is PushRoute.Other && isAppForeground()) {
          // App in the foreground: hand the push over unchanged.
          Log.d("ObnotorFcmService", "app foreground - ringing in-app")
          ObnotorCallsBridge.dispatchFcmMessage(data)
        } else {
          ringIncoming(data, recipientScope, route)
        }
      }
      "call_missed" -> {
        // Ringing cancelled before anyone answered - drop the incoming-call
        // notification and post the missed-call row.
        ObnotorCallsBridge.endRinging(applicationContext, data["call_id"] ?: "")
        MessageNotifier.showMissedCall(applicationContext, data, recipientScope)
      }
      "message" -> {
        // Report delivery first.
        val channelId = data["channel_id"] ?: ""
        val messageId = data["message_id"] ?: ""
        MessageNotifier.postDeliveredReceipt(applicationContext, channelId, messageId, recipientScope.accountId)
        // Decide whether to notify, hand the push to the app, or decrypt it
        // headlessly.
        val plan =
            ChatPushPlan.of(
                other = route is PushRoute.Other,
                foreground = isAppForeground(),
                openChatsKnown = ObnotorCallsBridge.openChatsKnown,
                chatOpen = channelId.isNotEmpty() && channelId in ObnotorCallsBridge.openChats,
            )
        if (plan.notify) {
          MessageNotifier.showNotification(applicationContext, data, recipientScope)
        }
        // If the app did not take the dispatched push, the plan is recomputed, which may switch on
        // headless decryption.
        var state = plan
        if (state.dispatch) {
          val delivered = ObnotorCallsBridge.dispatchFcmMessage(data)
          if (!delivered) {
            state = ChatPushPlan.afterUndeliveredDispatch(state)
          }
        }
        // Headless decryption runs only for encrypted pushes that carry a non-empty envelope.
        if (state.headlessDecrypt && data["encrypted"] == "true" && !data["envelope"].isNullOrEmpty()) {
          ObnotorPushDecryptService.start(applicationContext, data)
        }
      }
      "to_device" -> if (route !is PushRoute.Other) ObnotorPushDecryptService.start(applicationContext, data)
      else -> {
        // Activity kinds get their own notification; anything else goes to
        // expo-notifications.
        if (data["type"] in ActivityNotifier.KINDS) {
          ActivityNotifier.show(applicationContext, data, recipientScope)
          // Returning here keeps activity kinds from also reaching expo-notifications.
          return
        }
        forwardToExpo(message)
      }
    }
  }

  override fun onNewToken(token: String) {
    ObnotorCallsBridge.dispatchFcmTokenRefresh(token)
    // Keep expo-notifications' own token state in sync.
    try {
      // The bridge already has the token. A failure in this reflective forward is only logged.
      expoMessagingDelegate()?.let { delegate ->
        delegate.javaClass.getMethod("onNewToken", String::class.java).invoke(delegate, token)
      }
    } catch (t: Throwable) {
      Log.w("ObnotorFcmService", "onNewToken forward to Expo delegate failed", t)
    }
  }

  /**
   * Builds expo-notifications' messaging delegate reflectively; null when it
   * is unavailable.
   */
  private fun expoMessagingDelegate(): Any? = try {
    // Each call builds a new delegate instance.
    FirebaseMessagingDelegate::class.java
        .getConstructor(Context::class.java)
        .newInstance(applicationContext)
  } catch (t: Throwable) {
    Log.w("ObnotorFcmService", "expo-notifications delegate unavailable", t)
    null
  }

  private fun forwardToExpo(message: RemoteMessage) {
    try {
      expoMessagingDelegate()?.let { delegate ->
        delegate.javaClass.getMethod("onMessageReceived", RemoteMessage::class.java).invoke(delegate, message)
      }
    } catch (t: Throwable) {
      Log.w("ObnotorFcmService", "forward to Expo delegate failed", t)
    }
  }

  // True only while the process lifecycle is at least RESUMED.
  private fun isAppForeground(): Boolean = try {
    // Any failure reading the lifecycle counts as background, so calls then ring through Telecom.
    ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
  } catch (_: Exception) {
    false
  }
}
