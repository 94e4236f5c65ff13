/*
 * Drives push handling from start to finish under Robolectric. A local HTTP server on a
 * system-chosen port records each request as one line. Pushes enter through the FCM service, and
 * every service it starts is then run in turn. signIn points the auth context at that server and
 * stores an index of accounts 1 and 2. foreground switches the process lifecycle, so each test
 * chooses between delivery to JS and native notifications.
 */
package io.obnotor.calls

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Looper
import android.telecom.Connection
import android.telecom.TelecomManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.react.HeadlessJsTaskService
import com.google.firebase.messaging.FirebaseMessagingService
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import io.obnotor.example.Host.Companion.settle
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

@RunWith(RobolectricTestRunner::class)
class ObnotorCallsPushTest {
  private val app = RuntimeEnvironment.getApplication()
  private val runtime = AppContext(app).apply { install(ObnotorCallsModule()) }
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val shortcuts = app.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
  private val telecom = shadowOf(app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager)
  private val requests = LinkedBlockingQueue<String>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
      val body = ex.requestBody.readBytes().decodeToString()
      // A missing Authorization header prints as null and an empty body leaves a trailing space,
      // as the asserted strings show.
      requests += "${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("Authorization")} $body"
      ex.sendResponseHeaders(200, -1)
      ex.close()
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"
  /**
   * Account 1 is active with token t1 and account 2 has t2; their names appear in notification
   * text.
   */
  private val index = b64("""{"activeId":1,"accounts":[{"id":1,"name":"Me","token":"t1"},{"id":2,"name":"Work","token":"t2"}]}""")

  private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

  private fun call(function: String, vararg args: Any?) = settle(runtime.call("ObnotorCallsModule", function, args.toList()))

  private fun events(name: String) = runtime.events.filter { it.name == name }.map { it.body }

  private fun signIn(withIndex: Boolean = true) {
    // The auth context is base64 JSON holding the token and the server URL.
    call("setAuthContext", b64("""{"token":"t1","baseUrl":"$base"}"""), "bm9uY2U=")
    if (withIndex) call("setAccountsIndex", index)
  }

  private fun foreground(on: Boolean) {
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState =
      if (on) Lifecycle.State.RESUMED else Lifecycle.State.CREATED
  }

  /** Firebase's part, then the services the code started. */
  private fun firebase(intent: Intent) {
    // Each started service is built and run until none remain, so chained work finishes before the
    // test asserts.
    Robolectric.buildService(ObnotorFcmService::class.java, intent).create().startCommand(0, 1)
    while (true) {
      val started = shadowOf(app).nextStartedService ?: break
      @Suppress("UNCHECKED_CAST")
      Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started).create().startCommand(0, 1)
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun push(vararg data: Pair<String, String>) =
    firebase(Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).apply { data.forEach { (k, v) -> putExtra(k, v) } })

  private fun message(channel: String, id: String, to: String = "1", body: String = "hi $id") =
    push("type" to "message", "to" to to, "channel_id" to channel, "message_id" to id, "sender_name" to "Ann", "body" to body)

  /**
   * Waits up to five seconds because requests arrive on the server's thread; null means no request
   * came.
   */
  private fun request(): String? = requests.poll(5, TimeUnit.SECONDS)

  /**
   * Notifications are keyed by the hash of strings such as 1:ch-1 or call:k1.
   */
  private fun shown(key: String): Notification? = nm.activeNotifications.firstOrNull { it.id == key.hashCode() }?.notification

  private fun text(key: String) = shown(key)?.extras?.getCharSequence("android.text")?.toString()

  private fun send(intent: android.app.PendingIntent) {
    intent.send()
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun eventually(check: () -> Boolean) {
    // Polls for up to five seconds, idling the main looper between checks; the final assert fails
    // on timeout.
    val end = System.currentTimeMillis() + 5000
    while (!check() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    assertTrue(check())
  }

  @Before
  fun setUp() {
    // Background is the default; tests switch to the foreground themselves.
    telecom.callRequestMode = CallRequestMode.MANUAL
    shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS)
    foreground(false)
  }

  @After
  fun tearDown() {
    ObnotorCallsBridge.removeConnection("k5")
    runtime.destroy()
    server.stop(0)
  }

  @Test
  fun backgroundMessagePostsTheDeliveredReceiptAndAThreadOfEight() {
    signIn()
    repeat(9) { message("ch-1", "m$it") }
    val receipts = List(9) { request() }
    // The delivered receipt posts the first message's id to the channel's delivered path with
    // token t1.
    assertTrue("POST /v1/channels/ch-1/delivered/ Bearer t1 {\"message_ids\":[\"m0\"]}" in receipts)
    val n = shown("1:ch-1")!!
    // Nine messages arrive, but the thread keeps only eight.
    assertEquals(8, n.extras.getParcelableArray("android.messages")!!.size)
    assertEquals(listOf("Mark as read"), n.actions.map { it.title })
    assertEquals(listOf("1:ch-1"), shortcuts.dynamicShortcuts.map { it.id })
  }

  @Test
  fun foregroundMessageGoesToJsAndOpenChatsDecideTheNotification() {
    signIn()
    foreground(true)
    message("ch-1", "m1")
    // In the foreground the push data goes to JS as onFcmMessage and no notification is shown.
    assertEquals("m1", ((events("onFcmMessage").last() as Map<*, *>)["data"] as Map<*, *>)["message_id"])
    assertNull(shown("1:ch-1"))
    // Once ch-1 is marked open, every push still reaches JS, but only ch-2, which is not open,
    // gets a notification.
    call("setOpenChats", listOf("ch-1"))
    message("ch-1", "m2")
    message("ch-2", "m3")
    assertEquals(3, events("onFcmMessage").size)
    assertNull(shown("1:ch-1"))
    assertEquals("hi m3", text("1:ch-2"))
  }

  @Test
  fun encryptedMessageAndToDeviceAreDecryptedHeadlessly() {
    signIn()
    // Encrypted messages and to_device pushes each start a headless JS task carrying the envelope.
    push("type" to "message", "to" to "1", "channel_id" to "ch-1", "message_id" to "m1", "encrypted" to "true", "envelope" to "ZW52")
    assertEquals("ZW52", HeadlessJsTaskService.startedTasks.last().data.toHashMap()["envelope"])
    push("type" to "to_device", "envelope" to "a2V5")
    val task = HeadlessJsTaskService.startedTasks.last()
    assertEquals(ObnotorPushDecryptService.TASK_NAME to "a2V5", task.taskKey to task.data.toHashMap()["envelope"])
  }

  @Test
  fun pushForAnUnknownAccountIsDropped() {
    signIn()
    // Account 9 is absent from the index, so nothing is shown and no receipt comes within 300 ms.
    message("ch-1", "m1", to = "9")
    assertTrue(nm.activeNotifications.isEmpty())
    assertNull(requests.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test
  fun accountNotificationsAreClearedAndAnUnreadableIndexIgnored() {
    signIn()
    message("ch-9", "m1", to = "2")
    // The subtext is the account's name from the index.
    assertEquals("Work", shown("2:ch-9")!!.extras.getCharSequence("android.subText"))
    // The unreadable index is ignored, so the next push for account 2 still shows.
    call("setAccountsIndex", "not an index")
    message("ch-9", "m2", to = "2")
    assertEquals("hi m2", text("2:ch-9"))
    call("clearAccountNotifications", 2)
    assertNull(shown("2:ch-9"))
    // After clearAccountNotifications, a new push for account 2 stays hidden, even after the index
    // is set again.
    message("ch-9", "m3", to = "2")
    call("setAccountsIndex", index)
    assertNull(shown("2:ch-9"))
  }

  @Test
  fun incomingCallGoesToJsInFrontElseRingsThroughTelecomWithARingAck() {
    signIn()
    foreground(true)
    push("type" to "call_incoming", "to" to "1", "call_id" to "k0", "caller_name" to "Eve")
    // In the foreground an incoming call goes only to JS; Telecom gets no request.
    assertEquals("k0", ((events("onFcmMessage").single() as Map<*, *>)["data"] as Map<*, *>)["call_id"])
    assertTrue(telecom.allIncomingCalls.isEmpty())
    foreground(false)
    push("type" to "call_incoming", "to" to "1", "call_id" to "k1", "caller_name" to "Eve", "ring_ack" to "/v1/calls/k1/ack/")
    telecom.allowIncomingCall(telecom.lastIncomingCall)!!.onShowIncomingCallUi()
    // Once the call shows, ring_ack is posted with no Authorization header and an empty JSON body.
    assertEquals("POST /v1/calls/k1/ack/ null {}", request())
    // The text names the account the call is for.
    assertEquals("Incoming call - to Me", text("call:k1"))
  }

  @Test
  fun busyBackgroundAccountDeclinesAndAMissedCallEndsRinging() {
    signIn()
    push("type" to "call_incoming", "to" to "1", "call_id" to "k2", "caller_name" to "Eve")
    val active = telecom.allowIncomingCall(telecom.lastIncomingCall)!!.apply { setActive() }
    push("type" to "call_incoming", "to" to "2", "call_id" to "k3", "caller_name" to "Fay")
    // While account 1's call is active, account 2's call is declined as busy with token t2.
    assertEquals("POST /v1/calls/k3/decline/ Bearer t2 {\"reason\":\"busy\"}", request())
    active.onDisconnect()

    push("type" to "call_incoming", "to" to "1", "call_id" to "k4", "caller_name" to "Gus")
    val ringing = telecom.allowIncomingCall(telecom.lastIncomingCall)!!.apply { onShowIncomingCallUi() }
    push("type" to "call_missed", "to" to "1", "call_id" to "k4", "body" to "Gus")
    // call_missed disconnects the ringing call, removes its notification and posts one under
    // 1:missed:k4.
    assertEquals(Connection.STATE_DISCONNECTED, ringing.state)
    assertNull(shown("call:k4"))
    assertEquals("Missed call", shown("1:missed:k4")!!.extras.getString("android.title"))
  }

  @Test
  fun answerForABackgroundAccountIsParkedForConsumePendingAnswer() {
    signIn()
    push("type" to "call_incoming", "to" to "2", "call_id" to "k5", "caller_name" to "Fay")
    telecom.allowIncomingCall(telecom.lastIncomingCall)!!.onShowIncomingCallUi()
    send(shown("call:k5")!!.actions.single { it.title == "Answer" }.actionIntent)
    // Answering for account 2, which is not active, opens the calls screen with as=2. The call is
    // parked, with the account as a Long, rather than emitted as onAnswerCall.
    assertEquals("obnotor:///(tabs)/calls?as=2", shadowOf(app).nextStartedActivity.dataString)
    val parked = call("consumePendingAnswer").value as Map<*, *>
    assertEquals("k5" to 2L, parked["callId"] to parked["to"])
    assertTrue(events("onAnswerCall").isEmpty())
  }

  @Test
  fun activityKindsAndOtherPushesGetTheirNotifications() {
    signIn()
    push("type" to "post_like", "to" to "1", "title" to "Ivy liked your post", "post_id" to "p1", "actor_id" to "u7")
    push("type" to "promo", "title" to "Obnotor", "message" to "Something new")
    val titles = nm.activeNotifications.map { it.notification.extras.getCharSequence("android.title").toString() }
    // A push without a to field still gets a notification titled from its title.
    assertEquals(setOf("Ivy liked your post", "Obnotor"), titles.toSet())
  }

  @Test
  fun newTokenReachesJsAndRequestFcmTokenResolvesIt() {
    firebase(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-9"))
    assertEquals(listOf(mapOf("token" to "tok-9")), events("onFcmTokenRefresh"))
    assertEquals("tok-9", call("requestFcmToken").value)
  }

  @Test
  fun markAsReadPostsTheReadReceiptAndDismissClearsTheThread() {
    signIn()
    message("ch-1", "m1")
    // Consumes the delivered receipt, so the next request is the read receipt.
    request()
    send(shown("1:ch-1")!!.actions.single().actionIntent)
    // Mark as read posts the read receipt for the message and removes the thread notification.
    assertEquals("POST /v1/channels/ch-1/read/ Bearer t1 {\"message_id\":\"m1\"}", request())
    assertNull(shown("1:ch-1"))
    message("ch-1", "m2")
    // The delete intent clears the kept thread, so m3 starts a thread of one.
    send(shown("1:ch-1")!!.deleteIntent)
    message("ch-1", "m3")
    assertEquals(1, shown("1:ch-1")!!.extras.getParcelableArray("android.messages")!!.size)
  }

  @Test
  fun markAsReadWithoutATokenStillDismisses() {
    call("setAuthContext", b64("""{"baseUrl":"$base"}"""), "bm9uY2U=")
    message("ch-1", "m1")
    // Without a token the key is the bare channel id, and mark as read dismisses without sending a
    // request.
    send(shown("ch-1")!!.actions.single().actionIntent)
    assertNull(shown("ch-1"))
    assertNull(requests.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test
  fun jsUpdatesRetractsDismissesAndClearsMessageNotifications() {
    signIn()
    message("ch-1", "m1", body = "first")
    message("ch-1", "m2", body = "second")
    call("updateMessageNotification", mapOf("channelId" to "ch-1", "messageId" to "m2", "body" to "edited"))
    // Updates and retractions land asynchronously; retracting m2 brings back the earlier text.
    eventually { text("1:ch-1") == "edited" }
    call("retractMessageNotification", "ch-1", "m2")
    eventually { text("1:ch-1") == "first" }
    call("dismissChatNotification", "ch-1")
    assertNull(shown("1:ch-1"))
    message("ch-2", "m3")
    call("clearMessageNotifications")
    assertNull(shown("1:ch-2"))
  }

  @Test
  fun conversationShortcutsArePublishedClearedFetchedAndShared() {
    signIn()
    call("pushConversationShortcuts", listOf(mapOf("channelId" to "ch-2", "title" to "Bob")))
    assertEquals(listOf("1:ch-2"), shortcuts.dynamicShortcuts.map { it.id })
    call("clearConversationShortcuts")
    assertTrue(shortcuts.dynamicShortcuts.isEmpty())
    call("pushConversationShortcuts", listOf(mapOf("channelId" to "ch-1", "title" to "Ann", "avatarUrl" to "$base/a/ann.png")))
    // An avatarUrl makes the module fetch the image with a plain GET.
    assertEquals("GET /a/ann.png null ", request())
    runtime.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SHORTCUT_ID, "1:ch-1"))
    // The share intent's shortcut id 1:ch-1 comes back as the bare channel id.
    assertEquals("ch-1", call("consumeShareShortcutId").value)
  }
}
