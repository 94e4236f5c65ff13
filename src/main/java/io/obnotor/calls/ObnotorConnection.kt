package io.obnotor.calls

import android.content.Context
import android.os.Build
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.telecom.VideoProfile

/**
 * Android Telecom integration: a self-managed connection for one call.
 *
 *  - `onShowIncomingCallUi`: Telecom wants to ring; IncomingCallNotifier shows
 *    the incoming-call notification.
 *  - `onAnswer` fires when the user answers; the answer goes to
 *    ObnotorCallsBridge (or the foreign-account path).
 *  - `onDisconnect` / `onReject` / `onAbort` tear down the connection and
 *    cancel any ringing notification.
 */
class ObnotorConnection(
    private val context: Context,
    val callId: String,
    val callerName: String,
    val isVideo: Boolean,
    // Account id the call rang for, if any.
    val toAccount: Long? = null,
    // Peer name shown in notifications.
    val peerName: String = callerName,
) : Connection() {

  // Calls for a foreign account bypass the app-side dispatch.
  private val isForeign: Boolean
    get() = ObnotorCallsBridge.isForeign(context, toAccount)

  @Volatile
  private var endpoints: List<CallEndpoint> = emptyList()

  init {
    // A self-managed connection draws no system call UI. onShowIncomingCallUi is the only place
    // ringing reaches the user.
    connectionProperties = PROPERTY_SELF_MANAGED
    audioModeIsVoip = true
    connectionCapabilities = CAPABILITY_MUTE
    videoState =
        if (isVideo) {
          VideoProfile.STATE_BIDIRECTIONAL
        } else {
          VideoProfile.STATE_AUDIO_ONLY
        }
    setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED)
  }

  override fun onShowIncomingCallUi() {
    IncomingCallNotifier.show(context, callId, callerName, isVideo, toAccount, peerName)
  }

  override fun onAnswer() {
    IncomingCallNotifier.cancel(context, callId)
    setActive()
    if (toAccount != null && isForeign) {
      ObnotorCallsBridge.answerForeign(context, callId, toAccount)
    } else {
      ObnotorCallsBridge.dispatchAnswerCall(callId)
    }
  }

  override fun onReject() {
    IncomingCallNotifier.cancel(context, callId)
    // The connection is marked disconnected before the peer or app is told. It is then destroyed
    // and dropped from the bridge in that order.
    setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
    if (toAccount != null && isForeign) {
      // Tell the peer right away.
      CallDecline.post(context, callId, toAccount)
    } else {
      ObnotorCallsBridge.dispatchEndCall(callId)
    }
    destroy()
    ObnotorCallsBridge.removeConnection(callId)
  }

  override fun onDisconnect() {
    // Read before setDisconnected changes the state.
    val foreign = toAccount != null && isForeign
    val wasRinging = state == STATE_RINGING
    IncomingCallNotifier.cancel(context, callId)
    setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
    // A foreign call that was already active sends nothing here. Only a ringing one is declined to
    // the peer.
    if (!foreign) {
      ObnotorCallsBridge.dispatchEndCall(callId)
    } else if (wasRinging) {
      // A ringing foreign call is declined.
      CallDecline.post(context, callId, toAccount)
    }
    destroy()
    ObnotorCallsBridge.removeConnection(callId)
  }

  override fun onAbort() {
    IncomingCallNotifier.cancel(context, callId)
    setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
    // An aborted foreign call notifies nobody. Every other call is ended through the bridge.
    if (!isForeign) {
      ObnotorCallsBridge.dispatchEndCall(callId)
    }
    destroy()
    ObnotorCallsBridge.removeConnection(callId)
  }

  override fun onAvailableCallEndpointsChanged(availableEndpoints: MutableList<CallEndpoint>) {
    endpoints = availableEndpoints
  }

  // Routes call audio to the speaker, or back to a headset/earpiece; returns
  // false when no route could be requested.
  fun routeSpeaker(on: Boolean): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      val target =
          if (on) {
            // With no speaker endpoint, target is null and the legacy CallAudioState path below is
            // used.
            endpoints.firstOrNull { it.endpointType == CallEndpoint.TYPE_SPEAKER }
          } else {
            // Prefer Bluetooth, then a wired headset, then the earpiece.
            listOf(
                    CallEndpoint.TYPE_BLUETOOTH,
                    CallEndpoint.TYPE_WIRED_HEADSET,
                    CallEndpoint.TYPE_EARPIECE,
                )
                .firstNotNullOfOrNull { t -> endpoints.firstOrNull { it.endpointType == t } }
          }
      if (target != null) {
        // The outcome is ignored, so returning true means a change was requested, not that it
        // succeeded.
        requestCallEndpointChange(
            target,
            context.mainExecutor,
            @Suppress("DEPRECATION")
            object : OutcomeReceiver<Void, CallEndpointException> {
              override fun onResult(result: Void?) {}

              override fun onError(error: CallEndpointException) {}
            },
        )
        return true
      }
    }
    // Reached before API 34 or when no endpoint matched. If Telecom has not reported an audio
    // state yet, no route is set and this returns false.
    @Suppress("DEPRECATION")
    val state = callAudioState ?: return false
    val route =
        if (on) CallAudioState.ROUTE_SPEAKER
        else if ((state.supportedRouteMask and CallAudioState.ROUTE_BLUETOOTH) != 0)
            CallAudioState.ROUTE_BLUETOOTH
        else CallAudioState.ROUTE_WIRED_OR_EARPIECE
    @Suppress("DEPRECATION")
    setAudioRoute(route)
    return true
  }
}
