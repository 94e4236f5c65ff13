/*
 * Exercises the calls module under Robolectric. Each test installs the module in a fresh
 * AppContext. call invokes a module function and settles its promise into a result with a value or
 * an error code. The tests then inspect the Telecom, notification, audio, vibrator and service
 * shadows. ring chains setup, displayIncomingCall and Telecom's approval into a ringing
 * connection. tap fires a notification action and then drains the main looper.
 */
package io.obnotor.calls

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.Vibrator
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JsPromise
import io.obnotor.example.Host.Companion.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ObnotorCallsModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val runtime = AppContext(app).apply { install(ObnotorCallsModule()) }
  /**
   * In MANUAL mode each call request waits until the test allows or denies it.
   */
  private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java)).apply { callRequestMode = CallRequestMode.MANUAL }
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private fun call(function: String, vararg args: Any?) = settle(runtime.call("ObnotorCallsModule", function, args.toList()))

  private fun events(name: String) = runtime.events.filter { it.name == name }.map { it.body }

  @Before
  fun setUp() {
    // answerObserved lives on the shared bridge object, so it is reset before each test.
    ObnotorCallsBridge.answerObserved = false
  }

  @After
  fun tearDown() = listOf("c1", "c4", "c6").forEach(ObnotorCallsBridge::removeConnection)

  /** setup, then an incoming call that Telecom lets through and shows, as Telecom would. */
  private fun ring(callId: String): Connection {
    // setup rejects without MANAGE_OWN_CALLS, so the permission is granted first.
    shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS)
    call("setup", mapOf("appName" to "Obnotor"))
    call("displayIncomingCall", mapOf("callId" to callId, "callerName" to "Ann", "kind" to "video"))
    // The !! fails the test if Telecom returns no connection; showing the incoming UI is what
    // posts the call notification.
    return telecom.allowIncomingCall(telecom.lastIncomingCall)!!.also { it.onShowIncomingCallUi() }
  }

  private fun tap(callId: String, action: String) {
    // Call notifications use the hash of call:<callId> as their id; single fails if the
    // notification or the titled action is missing or repeated.
    nm.activeNotifications.single { it.id == "call:$callId".hashCode() }.notification.actions
      .single { it.title == action }.actionIntent.send()
    // Work queued by the action runs only once the main looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun setupRegistersTheSelfManagedPhoneAccount() {
    shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS)
    // A null code means setup resolved rather than rejected.
    assertEquals(null, call("setup", mapOf("appName" to "Obnotor")).code)
    // The handle pairs the connection service component with the fixed id obnotor-calls.
    val handle = PhoneAccountHandle(ComponentName(app, ObnotorConnectionService::class.java), "obnotor-calls")
    val account = (app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).getPhoneAccount(handle)
    assertEquals("Obnotor", account.label)
    assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
  }

  @Test
  fun callsRejectBeforeSetupAndWithoutManageOwnCalls() {
    val args = mapOf("callId" to "c0", "callerName" to "Ann")
    // Before setup, call functions reject with NOT_SETUP. Setup itself rejects with PERMISSION
    // here because the permission is never granted, and no incoming call reaches Telecom.
    assertEquals("ERR_OBNOTOR_CALLS_NOT_SETUP", call("displayIncomingCall", args).code)
    assertEquals("ERR_OBNOTOR_CALLS_NOT_SETUP", call("reportStartedOutgoingCall", mapOf("callId" to "c0")).code)
    assertEquals("ERR_OBNOTOR_CALLS_PERMISSION", call("setup", mapOf("appName" to "Obnotor")).code)
    assertTrue(telecom.allIncomingCalls.isEmpty())
  }

  @Test
  fun answerFromTheNotificationIsBufferedUntilJsObserves() {
    val conn = ring("c1")
    val shown = nm.activeNotifications.single().notification
    assertEquals("Ann", shown.extras.getString("android.title"))
    assertEquals(listOf("Decline", "Answer"), shown.actions.map { it.title })
    // While the call rings, getRingingCall returns its details, including the kind.
    assertEquals(mapOf("callId" to "c1", "callerName" to "Ann", "kind" to "video"), call("getRingingCall", "c1").value)

    // Answer activates the connection and clears both the notification and the ringing entry. No
    // onAnswerCall is emitted because nothing observes yet; consumeLaunchAnswer returns the answer
    // instead.
    tap("c1", "Answer")
    assertEquals(Connection.STATE_ACTIVE, conn.state)
    assertTrue(nm.activeNotifications.isEmpty())
    assertEquals(null, call("getRingingCall", "c1").value)
    assertTrue(events("onAnswerCall").isEmpty())
    assertEquals("c1", (call("consumeLaunchAnswer").value as Map<*, *>)["callId"])
    // Once JS observes, the buffered answer is emitted when the main looper runs.
    runtime.startObserving("ObnotorCallsModule", "onAnswerCall")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(mapOf("callId" to "c1")), events("onAnswerCall"))
  }

  @Test
  fun declineFromTheNotificationAndRejectRingingCallEndTheCall() {
    val conn = ring("c2")
    tap("c2", "Decline")
    assertEquals(Connection.STATE_DISCONNECTED, conn.state)
    assertEquals(listOf(mapOf("callId" to "c2")), events("onEndCall"))

    val next = ring("c3")
    // Rejecting resolves true; a later answer for the same call resolves false because it no
    // longer rings.
    assertEquals(true, call("rejectRingingCall", "c3").value)
    assertEquals(Connection.STATE_DISCONNECTED, next.state)
    assertEquals(false, call("answerRingingCall", "c3").value)
    // The reject piece takes the call id from its arguments.
    val third = ring("c5")
    // The function is invoked directly with a JsPromise that nothing awaits, so only the
    // connection state is checked.
    RejectRingingFunction()(arrayOf("c5"), JsPromise())
    assertEquals(Connection.STATE_DISCONNECTED, third.state)
  }

  @Test
  fun answerRingingCallReachesAnObservingJs() {
    ring("c4")
    // With JS already observing, answerRingingCall emits onAnswerCall at once and leaves nothing
    // for consumeLaunchAnswer.
    runtime.startObserving("ObnotorCallsModule", "onAnswerCall")
    assertEquals(true, call("answerRingingCall", "c4").value)
    assertEquals(listOf(mapOf("callId" to "c4")), events("onAnswerCall"))
    assertEquals(null, call("consumeLaunchAnswer").value)
    // So does the answer piece.
    ring("c6")
    // Checked as the last event, since c4's answer came first.
    AnswerRingingFunction()(arrayOf("c6"), JsPromise())
    assertEquals(mapOf("callId" to "c6"), events("onAnswerCall").last())
  }

  @Test
  fun telecomRefusingACallEndsIt() {
    shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS)
    call("setup", mapOf("appName" to "Obnotor"))
    call("displayIncomingCall", mapOf("callId" to "c5", "callerName" to "Ann"))
    // Denying the request reports onEndCall even though no connection was created.
    telecom.denyIncomingCall(telecom.lastIncomingCall)
    assertEquals(listOf(mapOf("callId" to "c5")), events("onEndCall"))
  }

  @Test
  fun outgoingCallIsPlacedActivatedRoutedAndEnded() {
    shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS)
    call("setup", mapOf("appName" to "Obnotor"))
    call("reportStartedOutgoingCall", mapOf("callId" to "c6", "calleeName" to "Bob"))
    // An allowed outgoing call starts DIALING and becomes ACTIVE on reportCallActive.
    val conn = telecom.allowOutgoingCall(telecom.lastOutgoingCall)!!
    assertEquals(Connection.STATE_DIALING, conn.state)
    call("reportCallActive", "c6")
    assertEquals(Connection.STATE_ACTIVE, conn.state)
    // A call's own audio endpoints take the speaker route before the AudioManager does.
    conn.onAvailableCallEndpointsChanged(mutableListOf(CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER), CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE)))
    // With speaker and earpiece endpoints on the connection, forcing the speaker goes through the
    // call endpoint, so the AudioManager speakerphone flag stays off.
    call("setForceSpeakerOn", true)
    assertFalse(@Suppress("DEPRECATION") audio.isSpeakerphoneOn)
    assertEquals(true, call("releaseCallSpeaker").value)
    call("reportCallEnded", "c6")
    assertEquals(Connection.STATE_DISCONNECTED, conn.state)
  }

  @Test
  fun ringtoneVibratesUntilStoppedAndNotInSilentMode() {
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    call("startRingtone")
    assertTrue(vibrator.isVibrating)
    call("stopRingtone")
    assertTrue(vibrator.isCancelled)
    audio.ringerMode = AudioManager.RINGER_MODE_SILENT
    call("startRingtone")
    // In silent mode startRingtone does not vibrate again, so the vibrator stays cancelled from
    // the earlier stop.
    assertTrue(vibrator.isCancelled)
    call("stopRingtone")
  }

  @Test
  fun giftCuePlaysOnTheCallsChannelAndStops() {
    val players = ArrayList<MediaPlayer>()
    // Each player reports a 1000 ms clip and is collected, so single fails unless exactly one cue
    // player exists.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    call("startInCallAudio", mapOf("media" to "audio"))
    call("playGiftCue", "/cues/heart.ogg", 1.5)
    val cue = shadowOf(players.single())
    assertEquals(DataSource.toDataSource("/cues/heart.ogg"), cue.dataSource)
    assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, cue.audioAttributes.usage)
    // The second argument was 1.5, yet the player's left volume is expected to be 1.
    assertEquals(1f, cue.leftVolume)
    assertTrue(players.single().isPlaying)
    call("stopGiftCues")
    // stopGiftCues releases the cue player.
    assertEquals(ShadowMediaPlayer.State.END, cue.state)
  }

  @Test
  fun inCallAudioTakesFocusRoutesTheSpeakerAndLetsGo() {
    val shadow = shadowOf(audio)
    // Video media starts communication mode with the speakerphone on and takes focus with
    // voice-communication usage.
    call("startInCallAudio", mapOf("media" to "video"))
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertTrue(@Suppress("DEPRECATION") audio.isSpeakerphoneOn)
    val focus = shadow.lastAudioFocusRequest.audioFocusRequest
    assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.audioAttributes.usage)
    call("setForceSpeakerOn", false)
    assertFalse(@Suppress("DEPRECATION") audio.isSpeakerphoneOn)
    // hasHeadsetAudioRoute is false with no output devices and true once a wired headset is
    // listed.
    assertEquals(false, call("hasHeadsetAudioRoute").value)
    shadow.setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
    assertEquals(true, call("hasHeadsetAudioRoute").value)
    call("stopInCallAudio")
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    // stopInCallAudio restores MODE_NORMAL and abandons the same focus request it took.
    assertEquals(focus, shadow.lastAbandonedAudioFocusRequest)
    // The sample-rate piece takes the rate from its arguments.
    SetSampleRateFunction()(arrayOf(48000.0), JsPromise())
  }

  @Test
  fun ongoingCallServiceKeepsItsNotificationInTheForeground() {
    // The service is built from the started intent; the true argument yields the video text.
    call("startCallService", "Ann", true)
    val intent = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(OngoingCallService::class.java, intent).create().startCommand(0, 1)
    val shown = shadowOf(service.get()).lastForegroundNotification
    assertEquals("Ann", shown.extras.getString("android.title"))
    assertEquals("Ongoing video call", shown.extras.getString("android.text"))
    call("stopCallService")
    assertEquals(OngoingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun storedFieldTrialsAreMergedIntoWebRtcAtStart() {
    // An incomplete pair such as A/ is refused with false; a well-formed string is stored.
    assertEquals(false, call("setWebRTCFieldTrials", "A/").value)
    assertEquals(true, call("setWebRTCFieldTrials", "A/1/B/3/").value)
    WebRTCModuleOptions.getInstance().fieldTrials = "B/2/C/4/"
    ObnotorCallsPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }
    // At application create, stored trials override matching keys and append new ones: B/2 becomes
    // B/3, C/4 stays, and A/1 is added.
    assertEquals("B/3/C/4/A/1/", WebRTCModuleOptions.getInstance().fieldTrials)
    // The getter returns the stored string, not the merged one.
    assertEquals("A/1/B/3/", call("webRTCFieldTrials").value)
  }

  @Test
  fun neuralVoiceKeepsItsSettings() {
    call("setNeuralVoice", listOf(mapOf("name" to "lace")), 5, true, true)
    call("setDredForEveryEncoder", true)
    val counters = call("neuralVoiceCounters").value as Map<*, *>
    // One model entry, complexity 5 and two true flags read back as counters 1, 5, 1 and 1.
    assertEquals(listOf(1, 5, 1, 1), listOf("models", "complexity", "dred", "dredForEveryEncoder").map { counters[it] })
    assertEquals(false, call("neuralVoiceAvailable").value)
    assertEquals(0, counters["active"])
  }

  @Test
  fun fullScreenIntentSettingsAndLockScreenWindowFlags() {
    call("ensureFullScreenIntentPermission")
    assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", shadowOf(app).nextStartedActivity.action)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // setCallWindowFlags acts on the context's current activity, and its change appears only after
    // the main looper is idled.
    runtime.currentActivity = activity
    call("setCallWindowFlags", true)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
  }
}
