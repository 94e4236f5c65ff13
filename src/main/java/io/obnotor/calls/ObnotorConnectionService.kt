/*
 * Builds an ObnotorConnection when Telecom asks to ring or place a call through the app's
 * PhoneAccount, taking the call id, caller name and kind from the request extras. Each new
 * connection is put in its first state (ringing or dialing) and registered with ObnotorCallsBridge
 * under its call id. For incoming calls the ring ack is posted as well. When Telecom refuses a
 * connection, the failure callbacks end the call on the app side and remove it from the bridge.
 */
package io.obnotor.calls

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * Telecom calls this when the system wants to ring or place a call through our
 * self-managed PhoneAccount. ObnotorFcmService requests incoming calls for
 * call_incoming pushes.
 */
class ObnotorConnectionService : ConnectionService() {

  override fun onCreateIncomingConnection(
      connectionManagerPhoneAccount: PhoneAccountHandle?,
      request: ConnectionRequest?,
  ): Connection? {
    // ringIncoming nests its data under EXTRA_INCOMING_CALL_EXTRAS; the nested bundle is used when
    // present, otherwise the top-level extras are read.
    val extras = request?.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: request?.extras
    // With no call id there is nothing to register, so Telecom gets null.
    val callId = extras?.getString("obnotor_call_id") ?: return null
    val callerName = extras.getString("obnotor_caller_name") ?: "Unknown caller"
    val isVideo = extras.getString("obnotor_kind") == "video"
    // obnotor_to and obnotor_peer_name are only put by ringIncoming when the push named a recipient
    // account.
    val toAccount = AccountRouting.parseTo(extras.getString("obnotor_to"))
    val peerName = extras.getString("obnotor_peer_name") ?: callerName
    val connection =
        ObnotorConnection(
            applicationContext,
            callId,
            callerName,
            isVideo,
            toAccount = toAccount,
            peerName = peerName,
        )
    // Starting in STATE_RINGING is what lets onDisconnect treat a hang-up before answering as a
    // decline for a foreign call.
    connection.setRinging()
    ObnotorCallsBridge.registerConnection(callId, connection)
    // Telecom is ringing it: acknowledge the ring.
    CallRingAck.post(
        applicationContext,
        extras.getString("obnotor_ring_ack"),
        extras.getString("obnotor_ring_ack_url"),
    )
    return connection
  }

  /**
   * The call id is looked up the same way as in onCreateIncomingConnection: nested bundle first,
   * then top-level extras.
   */
  override fun onCreateIncomingConnectionFailed(
      connectionManagerPhoneAccount: PhoneAccountHandle?,
      request: ConnectionRequest?,
  ) {
    // Telecom refused the call: end it.
    val callId =
        request?.extras
            ?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
            ?.getString("obnotor_call_id") ?: request?.extras?.getString("obnotor_call_id")
    if (callId != null) {
      ObnotorCallsBridge.dispatchEndCall(callId)
      ObnotorCallsBridge.removeConnection(callId)
    }
  }

  override fun onCreateOutgoingConnection(
      connectionManagerPhoneAccount: PhoneAccountHandle?,
      request: ConnectionRequest?,
  ): Connection? {
    // Outgoing requests are read only from the top-level extras.
    val extras = request?.extras ?: return null
    val callId = extras.getString("obnotor_call_id") ?: return null
    val callerName = extras.getString("obnotor_caller_name") ?: ""
    val isVideo = extras.getString("obnotor_kind") == "video"
    // toAccount stays null here, so this connection never takes the foreign-account path in
    // onAnswer, onReject or onDisconnect.
    val connection =
        ObnotorConnection(
            applicationContext,
            callId,
            callerName,
            isVideo,
        )
    connection.setDialing()
    ObnotorCallsBridge.registerConnection(callId, connection)
    return connection
  }

  override fun onCreateOutgoingConnectionFailed(
      connectionManagerPhoneAccount: PhoneAccountHandle?,
      request: ConnectionRequest?,
  ) {
    request?.extras?.getString("obnotor_call_id")?.let { callId ->
      ObnotorCallsBridge.dispatchEndCall(callId)
      ObnotorCallsBridge.removeConnection(callId)
    }
  }
}
