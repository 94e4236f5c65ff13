package io.obnotor.calls

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import expo.modules.kotlin.Promise
import java.util.concurrent.ConcurrentHashMap

/**
 * Singleton bridge between the self-managed Connection (system call UI), the FCM
 * service, and the RN module.
 */
object ObnotorCallsBridge {
    /**
     * Written and read from several threads, including the FCM service and the RN module.
     */
    private val connections: ConcurrentHashMap<String, ObnotorConnection> = ConcurrentHashMap()

    @Volatile
    private var moduleRef: ObnotorCallsModule? = null

    @Volatile
    var phoneAccountHandle: PhoneAccountHandle? = null

    // Set when a call was answered while no module was registered or JS was not yet
    // observing answers. Holding the callId here lets the module replay it later.
    @Volatile
    private var pendingAnswer: Pair<String, Long>? = null

    // Set together with pendingAnswer; consumed once by consumeLaunchAnswer so the
    // launched app can pick up the answered call.
    @Volatile
    private var launchAnswer: Pair<String, Long>? = null

    // An answer given for a FOREIGN account's call: parked until JS has switched to
    // that account (see answerForeign).
    private val pendingForeignAnswer = PendingForeignAnswer(PENDING_ANSWER_MAX_AGE_MS)

    fun registerModule(module: ObnotorCallsModule) {
        moduleRef = module
    }

    fun clearModule(module: ObnotorCallsModule) {
        // The identity check keeps a module that is being torn down from unregistering a newer
        // one. The open-chat state belongs to that module's JS, so it is reset with it.
        if (moduleRef === module) {
            moduleRef = null
            openChatsKnown = false
            openChats = emptySet()
        }
    }

    /** Returns the call that was answered before the listener existed (or null). */
    fun takePendingAnswer(): String? {
        val pending = pendingAnswer ?: return null
        // The slot is cleared before the age check, so a stale entry is dropped and any entry is
        // returned at most once.
        pendingAnswer = null
        // Drop a stale pending answer (>60s old) — the call would long have ended.
        if (SystemClock.elapsedRealtime() - pending.second > PENDING_ANSWER_MAX_AGE_MS) return null
        return pending.first
    }

    /**
     * Answer the connection registered for [callId] and report whether one existed.
     */
    fun answerRinging(callId: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val conn = connections[callId] ?: return false
        conn.onAnswer()
        return true
    }

    /**
     * Stops ringing for [callId]: cancels its notification, drops a parked foreign
     * answer, and disconnects a connection that is still new or ringing as missed.
     */
    fun endRinging(context: Context, callId: String) {
        // An empty id could never match a notification or a connection.
        if (callId.isEmpty()) return
        IncomingCallNotifier.cancel(context, callId)
        // This call can no longer be answered -- drop its parked answer.
        pendingForeignAnswer.discard(callId)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val conn = connections[callId] ?: return
        // A call already answered, dialing or held is left connected; only one that never got past
        // ringing counts as missed.
        if (conn.state == Connection.STATE_RINGING ||
            conn.state == Connection.STATE_NEW
        ) {
            conn.setDisconnected(DisconnectCause(DisconnectCause.MISSED))
            conn.destroy()
            connections.remove(callId)
        }
    }

    /**
     * The call that was buffered as answered in [dispatchAnswerCall], or `null`.
     * One-shot, bounded by [PENDING_ANSWER_MAX_AGE_MS] like [takePendingAnswer].
     */
    fun consumeLaunchAnswer(): Map<String, Any>? {
        val launch = launchAnswer ?: return null
        launchAnswer = null
        if (SystemClock.elapsedRealtime() - launch.second > PENDING_ANSWER_MAX_AGE_MS) return null
        // The connection may already be gone. The id is still returned, with an empty caller name
        // and "audio" as the kind.
        val conn = connections[launch.first]
        return mapOf(
            "callId" to launch.first,
            "callerName" to (conn?.callerName ?: ""),
            "kind" to if (conn?.isVideo == true) "video" else "audio"
        )
    }

    /**
     * The call the user answered from a FOREIGN account, or `null`. One-shot, bounded
     * by [PENDING_ANSWER_MAX_AGE_MS] like [takePendingAnswer].
     */
    fun consumePendingAnswer(): Map<String, Any>? {
        val p = pendingForeignAnswer.consume(SystemClock.elapsedRealtime()) ?: return null
        return mapOf(
            "callId" to p.callId,
            "to" to p.to,
            "at" to p.at
        )
    }

    /**
     * Hands an answer to JS directly when the module is registered and JS observes
     * answers; otherwise buffers it for later replay.
     */
    fun dispatchAnswerCall(callId: String) {
        val m = moduleRef
        // Both conditions are needed. A registered module whose JS has not yet set answerObserved
        // still gets the answer buffered.
        if (m != null && answerObserved) {
            m.emitAnswerCall(callId)
        } else {
            // Buffer the id for the module to replay, and mark it as the launch answer.
            val now = SystemClock.elapsedRealtime()
            pendingAnswer = callId to now
            // Both slots share one timestamp but are consumed separately, so takePendingAnswer and
            // consumeLaunchAnswer each see the answer once.
            launchAnswer = callId to now
        }
    }

    /**
     * A FOREIGN-account call was answered: park the answer (with the serving account
     * `to` and the answer time) and open the app in that account's calls screen.
     */
    internal fun answerForeign(context: Context, callId: String, to: Long) {
        // Wall-clock time is passed on to JS as "at". The elapsed-realtime stamp drives the age
        // limit and is unaffected by clock changes.
        pendingForeignAnswer.store(callId, to, System.currentTimeMillis(), SystemClock.elapsedRealtime())
        IncomingCallNotifier.launchApp(context, Uri.parse("obnotor:///(tabs)/calls?as=$to"))
    }

    internal fun isForeign(context: Context, to: Long?): Boolean =
        AccountRouting.isForeign(ObnotorAuthStore.index(context), to)

    /**
     * Route every active or dialing call's audio through the loud speaker (true) or
     * back to the earpiece (false). Returns true if at least one connection accepted
     * the route.
     */
    fun routeCallSpeaker(on: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        var any = false
        for (conn in connections.values) {
            // Held, ringing and new connections keep their current route.
            if (conn.state != android.telecom.Connection.STATE_ACTIVE &&
                conn.state != android.telecom.Connection.STATE_DIALING
            ) continue
            // The loop does not stop at the first success; every active or dialing connection is
            // rerouted.
            if (conn.routeSpeaker(on)) any = true
        }
        return any
    }

    /** Hands the calls' audio route back from the loud speaker to the headset or earpiece. */
    fun releaseCallSpeakerRestore(): Boolean = routeCallSpeaker(false)

    /** Resolves [promise] with the FCM device token. */
    fun requestFcmToken(promise: Promise) = FcmTokenFunction().invoke(emptyArray(), promise)

    fun getConnection(callId: String): ObnotorConnection? = connections[callId]

    /** Whether any registered connection is active, dialing or on hold. */
    fun hasCallInProgress(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return connections.values.any {
            it.state == android.telecom.Connection.STATE_ACTIVE ||
                it.state == android.telecom.Connection.STATE_DIALING ||
                it.state == android.telecom.Connection.STATE_HOLDING
        }
    }

    fun registerConnection(callId: String, conn: ObnotorConnection) {
        connections[callId] = conn
    }

    fun removeConnection(callId: String) {
        connections.remove(callId)
    }

    // ── Open-chat suppression ────────────────────────────────────────────────
    // The ids whose chat conversation is open in the foreground, pushed by JS
    // via `setOpenChats`. Volatile so the FCM-service thread reads the latest set.
    @Volatile
    var openChats: Set<String> = emptySet()
        private set

    // True once JS has pushed the open-chat set at least once since the module registered.
    @Volatile
    var openChatsKnown = false
        private set

    fun setOpenChats(ids: List<String>) {
        // Empty ids are dropped and duplicates collapse into the set.
        openChats = ids.filter { it.isNotEmpty() }.toSet()
        // This is set even for an empty list, so "no chat open" is distinguished from "JS never
        // reported".
        openChatsKnown = true
    }

    /** Whether JS listens for answer events; until then answers are buffered. */
    @Volatile
    var answerObserved: Boolean = false

    /**
     * 60_000 ms is 60 s, shared by the launch, pending and foreign answer buffers.
     */
    private const val PENDING_ANSWER_MAX_AGE_MS = 60_000L

    /**
     * Relay an FCM data payload to JS. Returns true if the JS module is registered,
     * false otherwise.
     */
    fun dispatchFcmMessage(data: Map<String, String>): Boolean {
        // False tells the caller the payload reached no JS and must be handled another way.
        val m = moduleRef ?: return false
        m.emitFcmMessage(data)
        return true
    }

    fun dispatchFcmTokenRefresh(token: String) {
        // Unlike answers, tokens and end-call events are dropped, not buffered, when no module is
        // registered.
        moduleRef?.emitFcmTokenRefresh(token)
    }

    fun dispatchEndCall(callId: String) {
        moduleRef?.emitEndCall(callId)
    }

    // ── Ringing-call introspection / control ─────────────────────────────────

    /** The ringing call as a map (callId/callerName/kind), or null if not ringing. */
    fun ringingCall(callId: String): Map<String, Any?>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val conn = connections[callId] ?: return null
        // A call that is already answered or ended yields null, the same as an unknown id.
        if (conn.state != android.telecom.Connection.STATE_RINGING) return null
        return mapOf(
            "callId" to callId,
            "callerName" to conn.callerName,
            "kind" to if (conn.isVideo) "video" else "audio"
        )
    }

    /** Reject the connection registered for [callId] and report whether one existed. */
    fun rejectRinging(callId: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val conn = connections[callId] ?: return false
        conn.onReject()
        return true
    }

}
