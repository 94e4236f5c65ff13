package io.obnotor.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Routes the notification action buttons straight to the underlying [ObnotorConnection]
 * while it exists:
 *
 * - Decline rejects the connection.
 * - Answer launches the UI (for the active account) and answers the connection.
 *
 * When the call has no connection, the action is handed to JS instead; for a call
 * offered to a foreign account the answer is parked and the app opens in that
 * account's session (see [ObnotorCallsBridge.answerForeign]), and the decline is posted
 * for that account.
 */
class ObnotorCallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val callId = intent.getStringExtra("obnotor_call_id") ?: return
        // The notification is cancelled for any action, including an unknown one, but not when the
        // call id extra is missing.
        IncomingCallNotifier.cancel(context, callId)
        // The serving account, present iff the call arrived for a foreign account.
        val foreignTo = AccountRouting.parseTo(intent.getStringExtra("obnotor_to"))
            .takeIf { ObnotorCallsBridge.isForeign(context, it) }

        when (intent.action) {
            "io.obnotor.calls.DECLINE" -> {
                // Below API 26 this always returns false, so the decline always goes to the
                // foreign-account post or to JS.
                if (!rejectViaTelecom(callId)) {
                    Log.w("ObnotorCallAction", "decline without a connection $callId")
                    // Reject the call for the account it was offered to -- which may not
                    // be the active one.
                    if (foreignTo != null) {
                        // A foreign call is not ended through JS, which serves the active account.
                        CallDecline.post(context, callId, foreignTo)
                    } else {
                        // No connection to reject: let JS end the call if the module is registered.
                        ObnotorCallsBridge.dispatchEndCall(callId)
                    }
                }
            }
            "io.obnotor.calls.ANSWER" -> {
                // A foreign answer opens the app through answerForeign with that account's deep
                // link, so the plain launch is skipped here.
                if (foreignTo == null) IncomingCallNotifier.launchApp(context)
                if (!answerViaTelecom(callId)) {
                    Log.w("ObnotorCallAction", "answer without a connection $callId")
                    // The answer is parked instead of dispatched, because JS must first switch to
                    // the foreign account.
                    if (foreignTo != null) ObnotorCallsBridge.answerForeign(context, callId, foreignTo)
                    else ObnotorCallsBridge.dispatchAnswerCall(callId)
                }
            }
            else -> Log.w("ObnotorCallAction", "unknown action ${intent.action}")
        }
    }

    private fun answerViaTelecom(callId: String): Boolean {
        // Telecom Connection calls are made only on API 26 and up; below that the caller falls
        // back to JS.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val conn = ObnotorCallsBridge.getConnection(callId) ?: return false
        conn.onAnswer()
        return true
    }

    private fun rejectViaTelecom(callId: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val conn = ObnotorCallsBridge.getConnection(callId) ?: return false
        conn.onReject()
        return true
    }
}
