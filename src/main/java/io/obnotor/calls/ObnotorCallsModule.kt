package io.obnotor.calls

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Private compile-time constant naming the phone account, visible only in this file.
 */
private const val PHONE_ACCOUNT_ID = "obnotor-calls"

// Wired, USB and Bluetooth headset audio routes.
private val HEADSET_TYPES = setOf(
  AudioDeviceInfo.TYPE_WIRED_HEADSET,
  AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
  AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
  AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
  AudioDeviceInfo.TYPE_USB_HEADSET,
  AudioDeviceInfo.TYPE_BLE_HEADSET
)

class ObnotorCallsModule : Module() {
  // PhoneAccountHandle registered in `setup()`; null until then.
  @Volatile
  private var phoneAccountHandle: PhoneAccountHandle? = null

  // Audio focus request held between startInCallAudio and stopInCallAudio,
  // so exactly that request can be abandoned.
  private var callFocus: AudioFocusRequest? = null

  private fun ensurePermission(ctx: Context, permission: String) {
    // Throws before any system call is made, so callers fail early with the missing permission's
    // name.
    if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
      throw MissingPermissionException(permission)
    }
  }

  private fun requireContext(): Context =
    appContext.reactContext ?: throw NoContextException()

  /** Routes call audio to or away from the built-in speaker unless the bridge handles it. */
  private fun routeSpeaker(audio: AudioManager, on: Boolean) {
    // The bridge gets the first chance. When it returns true, this method changes nothing on the
    // AudioManager.
    if (ObnotorCallsBridge.routeCallSpeaker(on)) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (on) {
        val speaker =
          audio.availableCommunicationDevices.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
          }
        // Falls back to the deprecated speakerphone flag when no built-in speaker is listed or
        // setCommunicationDevice returns false.
        if (speaker == null || !audio.setCommunicationDevice(speaker)) {
          @Suppress("DEPRECATION")
          audio.isSpeakerphoneOn = true
        }
      } else {
        // Clears the communication device and also turns the speakerphone flag off, so "off"
        // undoes either path that "on" may have taken.
        audio.clearCommunicationDevice()
        @Suppress("DEPRECATION")
        audio.isSpeakerphoneOn = false
      }
      return
    }
    @Suppress("DEPRECATION")
    audio.isSpeakerphoneOn = on
  }

  override fun definition() = ModuleDefinition {
    Name("ObnotorCallsModule")

    Events(
      "onAnswerCall",
      "onEndCall",
      "onIncomingVoipPush",
      "onDidActivateAudioSession",
      "onFcmMessage",
      "onFcmTokenRefresh",
      "onCallAudioRoute",
    )

    OnCreate {
      // Registers this instance with the bridge so bridge callbacks can emit events through it.
      // OnDestroy clears it again.
      ObnotorCallsBridge.registerModule(this@ObnotorCallsModule)
    }

    // Delivers a pending answer tap once JS starts observing onAnswerCall.
    OnStartObserving("onAnswerCall") {
      ObnotorCallsBridge.answerObserved = true
      val pending = ObnotorCallsBridge.takePendingAnswer()
      if (pending != null) {
        // Re-checks observation on the main thread, because OnStopObserving may run between the
        // take above and this post. In that case no event is sent and the taken answer is not
        // emitted.
        Handler(Looper.getMainLooper()).post {
          if (ObnotorCallsBridge.answerObserved) emitAnswerCall(pending)
        }
      }
    }
    OnStopObserving("onAnswerCall") {
      ObnotorCallsBridge.answerObserved = false
    }

    // Returns the call id answered via the launch intent, if any.
    Function("consumeLaunchAnswer") {
      ObnotorCallsBridge.consumeLaunchAnswer()
    }

    // Returns and clears the answer given for another account's call (see answerForeign).
    Function("consumePendingAnswer") {
      ObnotorCallsBridge.consumePendingAnswer()
    }

    // Reads the cached ringing call for the id, if any.
    Function("getRingingCall") { callId: String ->
      ObnotorCallsBridge.ringingCall(callId)
    }

    // Answers the live Telecom Connection for the callId; false when there is none.
    AsyncFunction("answerRingingCall") { callId: String ->
      ObnotorCallsBridge.answerRinging(callId)
    }

    // Rejects the live Telecom Connection for the callId; false when there is none.
    AsyncFunction("rejectRingingCall") { callId: String ->
      ObnotorCallsBridge.rejectRinging(callId)
    }

    // Captures the share target of an intent that reaches the running activity.
    OnNewIntent { intent ->
      ShareTarget.observe(intent)
    }

    OnDestroy {
      ObnotorCallsBridge.clearModule(this@ObnotorCallsModule)
    }

    AsyncFunction("setup") { options: SetupOptions ->
      val ctx = requireContext()
      // The permission is checked before the API-level check, so a missing MANAGE_OWN_CALLS throws
      // even on devices below 26.
      ensurePermission(ctx, Manifest.permission.MANAGE_OWN_CALLS)

      val componentName = ComponentName(ctx, ObnotorConnectionService::class.java)
      val handle = PhoneAccountHandle(componentName, "obnotor-calls")

      // Self-managed PhoneAccounts need API 26; older devices use the in-app ringer.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        Log.i("ObnotorCallsModule", "self-managed Telecom needs API 26; falling back to the in-app ringer")
        // Returns without registering, so phoneAccountHandle stays null. displayIncomingCall and
        // reportStartedOutgoingCall then throw PhoneAccountNotRegisteredException.
        return@AsyncFunction
      }

      // A blank appName falls back to "Obnotor" for the label and "obnotor" for the address part.
      val account = PhoneAccount.builder(handle, options.appName.ifBlank { "Obnotor" })
        .setCapabilities(
          PhoneAccount.CAPABILITY_SELF_MANAGED or PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING,
        )
        .setAddress(Uri.fromParts("obnotor", options.appName.ifBlank { "obnotor" }, null))
        .setShortDescription(if (options.appName.isNotBlank()) options.appName else "Obnotor")
        .build()

      val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
      tm.registerPhoneAccount(account)
      // The handle is stored only after registerPhoneAccount returns. If registration throws, both
      // this field and the bridge keep their previous value.
      phoneAccountHandle = handle
      ObnotorCallsBridge.phoneAccountHandle = handle
    }

    AsyncFunction("displayIncomingCall") { args: IncomingCallArgs ->
      val ctx = requireContext()
      // A missing handle is reported before a missing permission.
      val handle = phoneAccountHandle ?: throw PhoneAccountNotRegisteredException()
      ensurePermission(ctx, Manifest.permission.MANAGE_OWN_CALLS)

      val extras = Bundle().apply {
        putString("obnotor_call_id", args.callId)
        putString("obnotor_caller_name", args.callerName)
        putString("obnotor_kind", args.kind)
      }

      // The caller name becomes the scheme-specific part of a tel: Uri. Uri.fromParts encodes it,
      // so names with spaces or symbols are accepted.
      val address = Uri.fromParts("tel", args.callerName, null)

      val callAttributes = Bundle().apply {
        putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, address)
        putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras)
      }

      val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
      tm.addNewIncomingCall(handle, callAttributes)
    }

    AsyncFunction("reportStartedOutgoingCall") { args: OutgoingCallArgs ->
      val ctx = requireContext()
      val handle = phoneAccountHandle ?: throw PhoneAccountNotRegisteredException()
      ensurePermission(ctx, Manifest.permission.MANAGE_OWN_CALLS)

      val extras = Bundle().apply {
        putString("obnotor_call_id", args.callId)
        putString("obnotor_caller_name", args.calleeName)
        putString("obnotor_kind", args.kind)
      }

      val address = Uri.fromParts("tel", args.calleeName, null)

      val placeCallExtras = Bundle().apply {
        putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
        putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras)
        // The call extras are also copied flat into the top level, so they are readable both
        // nested under EXTRA_OUTGOING_CALL_EXTRAS and directly.
        putAll(extras)
      }

      val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
      tm.placeCall(address, placeCallExtras)
    }

    AsyncFunction("reportCallActive") { callId: String ->
      // Dismisses the incoming-call notification and marks the Telecom
      // Connection active if one exists.
      appContext.reactContext?.let { IncomingCallNotifier.cancel(it, callId) }
      val conn = ObnotorCallsBridge.getConnection(callId)
      if (conn != null) {
        conn.setActive()
      }
    }

    AsyncFunction("reportCallEnded") { callId: String ->
      appContext.reactContext?.let { IncomingCallNotifier.cancel(it, callId) }
      val conn = ObnotorCallsBridge.getConnection(callId)
      if (conn != null) {
        // Same order as rejectRingingCall: disconnect, destroy, then drop the bridge entry.
        conn.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        conn.destroy()
        ObnotorCallsBridge.removeConnection(callId)
      }
    }

    AsyncFunction("startRingtone") {
      RingtonePlayer.start(requireContext())
    }

    AsyncFunction("stopRingtone") {
      RingtonePlayer.stop()
    }

    AsyncFunction("playGiftCue") { effect: String, intensity: Double ->
      appContext.reactContext?.let { GiftCuePlayer.play(it, effect, intensity.toFloat()) }
    }
    AsyncFunction("prepareGiftCue") { effect: String ->
      appContext.reactContext?.let { GiftCuePlayer.prepare(it, effect) }
    }
    AsyncFunction("stopGiftCues") {
      GiftCuePlayer.stopAll()
    }

    AsyncFunction("startInCallAudio") { options: InCallAudioOptions ->
      RingtonePlayer.stop()

      val audio = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Abandons any earlier request first, so repeated startInCallAudio calls leave only the
        // newest request held, and stopInCallAudio can abandon exactly that one.
        callFocus?.let { audio.abandonAudioFocusRequest(it) }
        // Requests exclusive focus for voice communication with no delayed gain. The listener
        // ignores focus changes.
        val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build(),
          )
          .setAcceptsDelayedFocusGain(false)
          .setOnAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener { })
          .build()
        audio.requestAudioFocus(focus)
        callFocus = focus
      }
      // Set after the focus request, on every API level.
      audio.mode = AudioManager.MODE_IN_COMMUNICATION

      // Only media exactly equal to "video" routes to the speaker. Any other value, including
      // voice, routes away from it.
      routeSpeaker(audio, options.media == "video")
    }

    AsyncFunction("startCallService") { callId: String, isGroup: Boolean ->
      OngoingCallService.start(requireContext(), callId, isGroup)
    }

    AsyncFunction("stopCallService") {
      OngoingCallService.stop(requireContext())
    }

    AsyncFunction("stopInCallAudio") {
      val audio = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        callFocus?.let { audio.abandonAudioFocusRequest(it) }
      }
      // Cleared on every API level. Below 26 it was never set.
      callFocus = null

      routeSpeaker(audio, false)
      // The mode returns to normal only after the speaker route is released.
      audio.mode = AudioManager.MODE_NORMAL
    }

    // Sets the call speaker routing explicitly.
    AsyncFunction("setForceSpeakerOn") { on: Boolean ->
      val audio = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
      routeSpeaker(audio, on)
    }

    // Hands the speaker routing back after the call.
    AsyncFunction("releaseCallSpeaker") {
      ObnotorCallsBridge.releaseCallSpeakerRestore()
    }

    // True while an output device of a headset type is present.
    Function("hasHeadsetAudioRoute") {
      val audio = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // True when at least one output device has a type in HEADSET_TYPES, and false when there are
      // no outputs.
      audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { device ->
        device.type in HEADSET_TYPES
      }
    }

    // Counters of the neural voice pipeline.
    Function("neuralVoiceCounters") { NeuralVoice.counters }

    AsyncFunction("setNeuralVoice") {
      models: List<Map<String, String>>, complexity: Int, neural: Boolean, dred: Boolean ->
      NeuralVoice.set(models, complexity, neural, dred)
    }

    // Stores WebRTC field trials; false when no React context is available.
    Function("setWebRTCFieldTrials") { stack: String ->
      appContext.reactContext?.let { WebRTCFieldTrials.store(it, stack) } == true
    }

    Function("webRTCFieldTrials") { WebRTCFieldTrials.applied }

    Function("setDredForEveryEncoder") { enabled: Boolean ->
      NeuralVoice.setDredForEveryEncoder(enabled)
    }

    Function("neuralVoiceAvailable") { NeuralVoice.available }

    // No-op on Android, where the audio engine picks its own rate (SetSampleRateResultFunction).
    AsyncFunction("setPreferredSampleRate") { _: Double -> }

    AsyncFunction("requestVoipToken") {
      // No-op on Android, so JS can call it without platform checks.
    }

    // FCM push registration; the token is delivered through the promise.
    AsyncFunction("requestFcmToken") { promise: Promise ->
      ObnotorCallsBridge.requestFcmToken(promise)
    }

    // Records which chats are currently open in the app.
    Function("setOpenChats") { chatIds: List<String> ->
      ObnotorCallsBridge.setOpenChats(chatIds)
    }

    AsyncFunction("setAuthContext") { sealB64: String, nonceB64: String ->
      ObnotorAuthStore.save(requireContext(), sealB64, nonceB64)
    }

    // Stores the accounts index and clears notifications of the accounts it returns.
    Function("setAccountsIndex") { linkedB64: String ->
      val context = requireContext()
      // saveIndex stores the index and returns the account ids it holds, or null.
      val linked = ObnotorAuthStore.saveIndex(context, linkedB64)
      // A null result means the index could not be read, and no notifications are cleared.
      if (linked == null) {
        Log.w("ObnotorCallsModule", "setAccountsIndex: unreadable index ignored")
      } else {
        for (accountId in linked) AccountNotifications.clearAccount(context, accountId)
      }
    }

    Function("clearAccountNotifications") { accountId: Long ->
      AccountNotifications.clearAccount(requireContext(), accountId)
    }

    // Mirror a write/delete into the posted notification's preview line.
    AsyncFunction("updateMessageNotification") {
      update: MessageNotificationUpdate ->
      MessageNotifier.updateBody(requireContext(), update.channelId, update.messageId, update.body)
    }

    // Dismisses the active notification of one chat.
    Function("dismissChatNotification") { channelId: String ->
      MessageNotifier.dismissActive(requireContext(), channelId)
    }

    // Retracts a single message from a chat's notification.
    Function("retractMessageNotification") { channelId: String, messageId: String ->
      MessageNotifier.retract(requireContext(), channelId, messageId)
    }

    // Dismisses every account's notifications and removes the conversation shortcuts.
    AsyncFunction("clearMessageNotifications") {
      val context = requireContext()
      // Notifications are cleared before the conversation shortcuts are removed.
      AccountNotifications.clearAll(context)
      ConversationShortcuts.clearAll(context)
    }

    Function("clearConversationShortcuts") {
      ConversationShortcuts.clearAll(requireContext())
    }

    // Publishes the conversations as shortcuts, then fetches avatars that are
    // not cached yet on a background thread.
    AsyncFunction("pushConversationShortcuts") { conversations: List<ConversationShortcut> ->
      val context = requireContext()
      // The scope is resolved once and reused by the background republish, so both publishes
      // target the same scope even if the index changes meanwhile.
      val scope = AccountScope.active(ObnotorAuthStore.index(context))
      publish(context, scope, conversations)
      // Blank URLs and URLs already cached are skipped. distinct() keeps one fetch per URL when
      // several conversations share an avatar.
      val uncached = conversations
        .map { it.avatarUrl }
        .filter { it.isNotBlank() && !AvatarLoader.isCached(context, it) }
        .distinct()
      if (uncached.isNotEmpty()) {
        // The promise resolves before this thread finishes. The second publish replaces the
        // shortcuts again so that they pick up the newly cached avatars.
        Thread {
          AvatarLoader.refetchBatch(uncached, context)
          publish(context, scope, conversations)
        }.start()
      }
    }

    // One-shot: the shortcut id that opened this task via a Sharing
    // target, null otherwise (see ShareTarget).
    Function("consumeShareShortcutId") {
      ShareTarget.consume(appContext.currentActivity?.intent)
    }

    // API 34+ gates full-screen intents; when the app may not use them,
    // opens the system settings screen for it. No-op below 34 and when
    // already allowed.
    AsyncFunction("ensureFullScreenIntentPermission") {
      val ctx = requireContext()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // A null NotificationManager is treated like "already allowed" and nothing is opened.
        if (nm != null && !nm.canUseFullScreenIntent()) {
          val intent =
            Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${ctx.packageName}"),
              )
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          // If no activity handles the settings action, the failure is only logged and the promise
          // still resolves.
          try {
            ctx.startActivity(intent)
          } catch (e: Exception) {
            Log.w("ObnotorCallsModule", "full-screen-intent settings unavailable", e)
          }
        }
      }
    }

    // Shows the current activity over the lock screen while a call is active.
    AsyncFunction("setCallWindowFlags") { active: Boolean ->
      appContext.currentActivity?.let { activity ->
        activity.runOnUiThread {
          // Runs on the UI thread because it changes window state. Below API 27 neither flag is
          // changed.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(active)
            activity.setTurnScreenOn(active)
          }
        }
      }
    }
  }

  companion object {
    // Replaces the conversation shortcuts with the given conversations,
    // using cached avatars.
    internal fun publish(
      context: Context,
      scope: AccountScope,
      conversations: List<ConversationShortcut>,
    ) {
      val infos = conversations.map { c ->
        Triple(
          c.channelId, c.title,
          AvatarLoader.cached(context, c.avatarUrl),
        )
      }
      ConversationShortcuts.replaceAll(context, scope, infos)
    }
  }

  internal fun emitAnswerCall(callId: String) {
    sendEvent("onAnswerCall", mapOf("callId" to callId))
  }

  internal fun emitEndCall(callId: String) {
    sendEvent("onEndCall", mapOf("callId" to callId))
  }

  internal fun emitFcmMessage(data: Map<String, String>) {
    sendEvent("onFcmMessage", mapOf("data" to data))
  }

  internal fun emitFcmTokenRefresh(token: String) {
    sendEvent("onFcmTokenRefresh", mapOf("token" to token))
  }
}
