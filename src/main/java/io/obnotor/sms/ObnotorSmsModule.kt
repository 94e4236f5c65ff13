/*
 * Captures a six-digit one-time code from an incoming SMS through the Play services SMS Retriever
 * and sends it to JavaScript as an "onCode" event. start runs on the main queue and first ends any
 * earlier capture. It then registers a receiver bound to the caller's request id, starts the
 * retriever and resolves with the app hash. The receiver, its context and activeRequest are shared
 * state: stop and destroy reach it by posting to the main handler. A capture ends on a message, a
 * timeout, a failure or a stop carrying the same id.
 */
package io.obnotor.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.security.MessageDigest

class ObnotorSmsModule : Module() {
    /**
     * Posts stop work to the main thread, where start and the receiver also touch the shared
     * fields.
     */
    private val main = Handler(Looper.getMainLooper())
    private var receiver: BroadcastReceiver? = null
    private var receiverContext: Context? = null
    /**
     * Ties callbacks to the start call that made them, so listeners from an earlier start see
     * another id and do nothing.
     */
    private var activeRequest: String? = null

    // 11-character SMS Retriever hash: SHA-256 of "<package> <signature>", first 9 bytes, Base64.
    private fun appHash(context: Context): String {
        val certs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            info?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        // A missing signer on either path throws here, and start's catch turns that into a
        // rejected promise.
        val encoded = certs?.firstOrNull()?.toCharsString() ?: throw IllegalStateException("No app signing certificate")
        val payload = "${context.packageName} $encoded"
        val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
        // The 9 bytes encode to exactly 12 unpadded Base64 characters, and take(11) drops the last
        // one.
        return Base64.encodeToString(digest.copyOfRange(0, 9), Base64.NO_PADDING or Base64.NO_WRAP).take(11)
    }

    /**
     * The fields are cleared before unregistering, so a repeated call does nothing, and an
     * already-unregistered receiver's exception is ignored.
     */
    private fun stop() {
        val registered = receiver
        receiver = null
        activeRequest = null
        if (registered != null) try {
            receiverContext?.unregisterReceiver(registered)
        } catch (_: IllegalArgumentException) {
        }
        receiverContext = null
    }

    override fun definition() = ModuleDefinition {
        Name("ObnotorSms")
        Events("onCode")
        AsyncFunction("start") { request: String, promise: Promise ->
            val context = appContext.reactContext?.applicationContext
                ?: return@AsyncFunction promise.reject("ERR_SMS_CONTEXT", "SMS capture is unavailable", null)
            try {
                // Keeps at most one registered receiver at a time.
                stop()
                val hash = appHash(context)
                activeRequest = request
                val next = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context, intent: Intent) {
                        // Guards against a broadcast arriving after a newer start replaced the
                        // request but before this receiver was unregistered.
                        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION || activeRequest != request) return
                        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
                        if (status.statusCode == CommonStatusCodes.SUCCESS) {
                            val body = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty()
                            // Only the first line is searched for a standalone six-digit code.
                            val first = body.lineSequence().firstOrNull().orEmpty()
                            // For example, "Code 123456 expires" yields 123456, while "1234567"
                            // yields nothing because the lookarounds reject a seventh digit.
                            val code = Regex("(?<![0-9])[0-9]{6}(?![0-9])").find(first)?.value
                            // The capture ends after any successful message, even with no code, so
                            // the caller must start again.
                            stop()
                            if (code != null) sendEvent("onCode", mapOf("requestId" to request, "code" to code))
                        } else if (status.statusCode == CommonStatusCodes.TIMEOUT) stop()
                    }
                }
                receiver = next
                receiverContext = context
                val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    // Only senders holding the Play services SEND permission can deliver. The
                    // receiver is exported because that broadcast comes from another app.
                    context.registerReceiver(next, filter, "com.google.android.gms.auth.api.phone.permission.SEND", null, Context.RECEIVER_EXPORTED)
                else
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    context.registerReceiver(next, filter, "com.google.android.gms.auth.api.phone.permission.SEND", null)
                SmsRetriever.getClient(context).startSmsRetriever()
                    .addOnSuccessListener { promise.resolve(hash) }
                    .addOnFailureListener {
                        // Stops only if this request is still current, so a late failure cannot
                        // tear down a newer capture.
                        if (activeRequest == request) stop()
                        promise.reject("ERR_SMS_UNAVAILABLE", "SMS capture is unavailable", it)
                    }
            } catch (error: Exception) {
                if (activeRequest == request) stop()
                promise.reject("ERR_SMS_UNAVAILABLE", "SMS capture is unavailable", error)
            }
        }.runOnQueue(Queues.MAIN)
        // Runs off the main thread, so it posts, and the id check keeps a stale stop from
        // cancelling a newer capture.
        Function("stop") { request: String ->
            main.post { if (activeRequest == request) stop() }
        }
        OnDestroy { main.post { stop() } }
    }
}
