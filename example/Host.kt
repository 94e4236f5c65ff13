// The host example: it does the part of the app that loads the modules, and of Android, under
// Robolectric. `mvn -q test-compile exec:exec -Dscript=FILE` runs FILE, one JSON object a line
// (README), and prints one line per outcome.
package io.obnotor.example

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaMetadata
import android.media.MediaMetadataRetriever
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.os.Process
import android.telecom.Connection
import android.telecom.TelecomManager
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.react.HeadlessJsTaskService
import com.google.firebase.messaging.FirebaseMessagingService
import com.sun.net.httpserver.HttpServer
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JsPromise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.records.Record
import io.obnotor.alphavideo.ObnotorAlphaVideoModule
import io.obnotor.calls.ObnotorCallsModule
import io.obnotor.calls.ObnotorCallsPackage
import io.obnotor.camerafx.ObnotorCameraFxModule
import io.obnotor.cutout.ObnotorCutoutModule
import io.obnotor.e2ee.ObnotorE2eeModule
import io.obnotor.keyvault.ObnotorKeyVaultModule
import io.obnotor.media.ObnotorMediaModule
import io.obnotor.sms.ObnotorSmsModule
import io.obnotor.storeupdate.ObnotorStoreUpdateModule
import io.obnotor.nowplaying.ObnotorNowPlayingModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.mp4parser.IsoFile
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import org.robolectric.shadows.util.DataSource

/** The app's generated module list: every module that the build holds. */
val MODULES: List<() -> Module> = listOf(
  ::ObnotorKeyVaultModule,
  ::ObnotorSmsModule,
  ::ObnotorStoreUpdateModule,
  ::ObnotorCutoutModule,
  ::ObnotorE2eeModule,
  ::ObnotorMediaModule,
  ::ObnotorAlphaVideoModule,
  ::ObnotorNowPlayingModule,
  ::ObnotorCallsModule,
  ::ObnotorCameraFxModule,
)

/** The Expo packages whose lifecycle listeners run when the application is created. */
val PACKAGES: List<() -> Package> = listOf(::ObnotorCallsPackage)

/**
 * Runs only the JUnit test method HostRun.run, so the script executes inside Robolectric's
 * sandbox. The stack trace of each failure goes to stderr, and the exit code is 0 only when the
 * run succeeded.
 */
fun main() {
  val result = JUnitCore().run(Request.method(HostRun::class.java, "run"))
  result.failures.forEach { System.err.println(it.trace) }
  System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** Robolectric's sandbox is entered through its JUnit runner; this runs the script there. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels (the cutout module decodes and draws images)
class HostRun {
  @Test
  fun run() {
    // The script path comes from the "script" system property. Each non-blank line is one step.
    // After the last step the runtime is destroyed, and the HTTP server is stopped if a `server`
    // line started one.
    val host = Host(System.out)
    File(System.getProperty("script")).readLines().filter { it.isNotBlank() }.forEach(host::step)
    host.runtime.destroy()
    host.server?.stop(0)
  }
}

/**
 * Each step applies one script line, then androidPart drives the looper, services and Telecom and
 * prints only what changed since the previous pass. To do that it keeps indexes into append-only
 * lists (events, calls, headless tasks) and the last printed text per notification and per media
 * session.
 */
class Host(private val out: PrintStream) {
  val app: Application = RuntimeEnvironment.getApplication()
  /**
   * The module runtime that calls, views, intents and event observation go through; androidPart
   * reads its events list.
   */
  val runtime = AppContext(app)
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * Calls whose outcome is not printed yet, paired with their "Module.function" text. androidPart
   * prints each one and drops it once settled, so a call that settles late is reported in a later
   * step.
   */
  private val pending = ArrayList<Pair<String, JsPromise>>()
  /**
   * One controller per service class: a second start of the same class runs startCommand on the
   * existing instance instead of creating a new one.
   */
  private val services = HashMap<Class<*>, ServiceController<out Service>>()
  /**
   * Notification id to the text last printed for it. androidPart compares against it to print only
   * new, changed or removed notifications.
   */
  private val notifications = HashMap<String, String>()
  /**
   * Index into runtime.events of the next event to print.
   */
  private var eventsShown = 0
  /**
   * MANUAL mode holds each call reported to Telecom until androidPart explicitly allows it.
   */
  private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java)).apply { callRequestMode = CallRequestMode.MANUAL }
  /**
   * Counts of (incoming, outgoing) call records already allowed, so each record is allowed exactly
   * once.
   */
  private var callsSeen = 0 to 0
  private var tasksShown = 0
  /**
   * Concurrent because the HTTP handler appends from the server's threads while androidPart drains
   * on the test thread.
   */
  private val requests = ConcurrentLinkedQueue<String>()
  var server: HttpServer? = null
  /**
   * Call results stored under their `as` name, read back by recall for "$name.key" arguments.
   */
  private val saved = HashMap<String, Any?>()
  /**
   * One view per module name, created by the first `view` line for that module.
   */
  private val views = HashMap<String, View>()
  /** The GL views shown, and whether their renderer has had its surface. */
  private val glViews = LinkedHashMap<GLSurfaceView, Boolean>()

  /** A media session as the system sees it: its callback binder and what it last published. */
  private class MediaSessionSeen(val callback: Any) { val published = HashMap<String, Any?>(); var shown = "" }
  /**
   * Sessions in creation order: `session` lines address the last one, and printed lines carry each
   * session's index.
   */
  private val mediaSessions = ArrayList<MediaSessionSeen>()

  init {
    // Set before any module is installed, so modules see the activity from the start.
    runtime.currentActivity = activity
    sign(app)
    // Android's media player reads a local MP4's length; Robolectric's knows only what it is told.
    ShadowMediaPlayer.setMediaInfoProvider { source ->
      val uri = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
      // Only a URI whose path is an existing file gets media info; any other yields null. Duration
      // in ms is the movie header's duration × 1000 / timescale, for example 30000 × 1000 / 10000
      // = 3000 ms.
      File(android.net.Uri.parse(uri).path ?: "").takeIf { it.isFile }?.let { file ->
        ShadowMediaPlayer.MediaInfo(IsoFile(file).use { it.movieBox.movieHeaderBox.run { duration * 1000 / timescale } }.toInt(), 0)
      }
    }
    // Swapped in before any module is installed, so every media session created afterwards passes
    // through the recording proxy.
    systemMediaSessions()
    // The device's cameras: a back one and a front one.
    for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
      // Each camera's characteristics carry only LENS_FACING: "0" back, "1" front.
      val chars = ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) }
      shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, chars)
    }
    // Modules install in MODULES order. The packages' application listeners get onCreate only
    // after all modules are installed.
    MODULES.forEach { runtime.install(it()) }
    PACKAGES.forEach { p -> p().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) } }
    // One pass before the first script line, so output caused by startup (started services,
    // notifications, events) is printed first.
    androidPart()
  }

  /** Runs one script line, then Android's part. */
  fun step(line: String) {
    // The first matching key in the order below decides the command, so a line with both "call"
    // and "view" runs as a call.
    val cmd = JSONObject(line)
    when {
      cmd.has("call") -> {
        // Split at the first dot only: "Media.play.now" gives module "Media", function "play.now".
        // A name with no dot throws when destructured.
        val (module, function) = cmd.getString("call").split(".", limit = 2)
        // Args become maps and lists as JS would pass them, then "$name.key" strings are replaced
        // with saved results.
        val args = recall(jsValue(cmd.optJSONArray("args") ?: JSONArray())) as List<*>
        pending += cmd.getString("call") to runtime.call(module, function, args)
        // Waits up to 5 s of real time. The outcome itself is printed by androidPart at the end of
        // this step, after notifications, events and requests.
        settle(pending.last().second)
        // The value is read right after settle, so a later settlement does not change what is
        // saved.
        if (cmd.has("as")) saved[cmd.getString("as")] = pending.last().second.value
      }
      cmd.has("view") -> {
        val module = cmd.getString("view")
        // the first line mounts the view; a later one for the same module re-renders it with new props
        val view = views.getOrPut(module) {
          // Setting content replaces any view shown before. A view that is both a GLSurfaceView
          // and its own renderer is registered as not yet surfaced.
          runtime.createView(module, activity).also(activity::setContentView)
            .also { if (it is GLSurfaceView && it is GLSurfaceView.Renderer) glViews[it] = false }
        }
        @Suppress("UNCHECKED_CAST")
        runtime.setProps(module, view, jsValue(cmd.optJSONObject("props") ?: JSONObject()) as Map<String, Any?>)
        out.println("view $module")
      }
      // Permissions are granted to the application only from this step on.
      cmd.has("grant") -> (jsValue(cmd.getJSONArray("grant")) as List<*>).forEach { shadowOf(app).grantPermissions(it as String) }
      cmd.has("broadcast") -> {
        val b = cmd.getJSONObject("broadcast")
        // Limited to the app's own package.
        val intent = Intent(b.getString("action")).setPackage(app.packageName)
        b.optJSONObject("extras")?.let { intent.putExtras(bundle(it)) }
        // An absent or empty "permission" becomes null, so no receiver permission is required.
        app.sendBroadcast(intent, b.optString("permission").ifEmpty { null })
      }
      // Looks among active notifications, or only the one whose id is given, and fires the first
      // action titled as asked. It throws if no action matches.
      cmd.has("tap") -> notificationManager().activeNotifications.filter { !cmd.has("notification") || it.id == cmd.getInt("notification") }
        .flatMap { it.notification.actions.orEmpty().toList() }
        .first { it.title.toString() == cmd.getString("tap") }.actionIntent.send()
      // Cancels the notification and sends its delete intent, as a user dismissal would.
      cmd.has("swipe") -> notificationManager().activeNotifications.first { it.id == cmd.getInt("swipe") }.let {
        notificationManager().cancel(it.tag, it.id)
        it.notification.deleteIntent?.send()
      }
      cmd.has("session") -> {
        // A controller (lock screen, headset, car) sends a transport command to the latest session.
        val callback = mediaSessions.last().callback
        // "play" becomes "onPlay"; "seekTo" with positionMs calls onSeekTo(package, pid, uid,
        // positionMs). The first three arguments identify the controller as this process.
        val name = "on" + cmd.getString("session").replaceFirstChar(Char::uppercaseChar)
        val extra = if (cmd.has("positionMs")) arrayOf<Any?>(cmd.getLong("positionMs")) else arrayOf()
        callback.javaClass.methods.first { it.name == name }.apply { isAccessible = true }
          .invoke(callback, app.packageName, Process.myPid(), Process.myUid(), *extra)
      }
      cmd.has("intent") -> {
        val i = cmd.getJSONObject("intent")
        // Delivered to the runtime as if the activity received a new intent.
        runtime.newIntent(Intent(i.getString("action")).apply { i.optJSONObject("extras")?.let { putExtras(bundle(it)) } })
      }
      // Every data value becomes a string extra. The service itself is run by the next
      // androidPart.
      cmd.has("push") -> firebase(FirebaseMessagingService.ACTION_MESSAGING_EVENT).apply {
        val data = cmd.getJSONObject("push").getJSONObject("data")
        data.keys().forEach { putExtra(it, data.get(it).toString()) }
      }.let { app.startService(it) }
      cmd.has("token") -> app.startService(firebase(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", cmd.getString("token")))
      // RESUMED and CREATED stand for app in front and app in background on the process lifecycle.
      cmd.has("foreground") -> (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState =
        if (cmd.getBoolean("foreground")) Lifecycle.State.RESUMED else Lifecycle.State.CREATED
      cmd.has("server") -> server = serve(cmd.getInt("server"))
      // "Module.event" is split at the first dot, as for calls.
      cmd.has("observe") -> cmd.getString("observe").split(".", limit = 2).let { (m, e) -> runtime.startObserving(m, e) }
      // Each round advances the main looper's clock 20 ms and also sleeps 20 ms, so both looper
      // timers and background threads make progress. A wait of 100 is about five rounds.
      cmd.has("wait") -> {
        val end = System.currentTimeMillis() + cmd.getLong("wait")
        do {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
          Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
      }
      cmd.has("media") -> {
        // The device's media at a URI: a file's bytes, or a video whose frames are images `frameMs` apart.
        val uri = Uri.parse(cmd.getString("media"))
        // Each open of the URI gets a fresh stream of the file.
        cmd.optString("file").ifEmpty { null }?.let { f -> shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { File(f).inputStream() } }
        cmd.optJSONArray("frames")?.let { frames ->
          val frameMs = cmd.getLong("frameMs")
          // Frame i sits at i × frameMs × 1000 µs (frameMs 100, i 2 → 200000 µs). Duration is
          // frames × frameMs ms, so 3 frames give "300".
          for (i in 0 until frames.length()) ShadowMediaMetadataRetriever.addFrame(app, uri, i * frameMs * 1000, File(frames.getString(i)).inputStream().use(BitmapFactory::decodeStream))
          ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "${frames.length() * frameMs}")
        }
      }
      else -> out.println("unknown $line")
    }
    // Runs after every line, including an unknown one.
    androidPart()
  }

  /** Firebase's part: an intent for the app's messaging service (the manifest's FirebaseMessagingService). */
  private fun firebase(action: String): Intent {
    // Picks the first service listed for the package whose class extends FirebaseMessagingService.
    // It throws if there is none.
    val services = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty()
    val service = services.first { FirebaseMessagingService::class.java.isAssignableFrom(Class.forName(it.name)) }
    return Intent(action).setClassName(app, service.name)
  }

  /** A server on 127.0.0.1 that takes every POST and answers every GET with an image. */
  private fun serve(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    // An 8×8 blank PNG, built once per server and sent for every GET.
    val image = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    createContext("/") { ex ->
      val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
      // Recorded as "request METHOD URI [Authorization] [body]", dropping an absent header or
      // empty body. Records are printed in the next androidPart.
      requests += listOfNotNull("request", ex.requestMethod, ex.requestURI, ex.requestHeaders.getFirst("Authorization"), body.ifEmpty { null }).joinToString(" ")
      val reply = if (ex.requestMethod == "GET") image else "{}".toByteArray()
      // Status 200 with the exact length; any non-GET gets "{}".
      ex.sendResponseHeaders(200, reply.size.toLong())
      ex.responseBody.use { it.write(reply) }
    }
    start()
  }

  /** Android's part: the main looper and the services the code started, then what a user sees. */
  fun androidPart() {
    // A GLSurfaceView's renderer: Robolectric's GL thread gets no EGL surface, so the host hands the
    // renderer its surface once, then a frame a step, on that thread.
    for ((v, surfaced) in glViews) {
      // Registered views are driven in insertion order, one frame per pass.
      val r = v as GLSurfaceView.Renderer
      val drawn = CountDownLatch(1)
      v.queueEvent {
        // The first pass gives the surface, at least 1×1 because a view not laid out yet has width
        // or height 0.
        if (!surfaced) { r.onSurfaceCreated(null, null); r.onSurfaceChanged(null, maxOf(v.width, 1), maxOf(v.height, 1)) }
        r.onDrawFrame(null)
        drawn.countDown()
      }
      // Waits at most 5 s for the GL thread, then goes on either way.
      drawn.await(5, TimeUnit.SECONDS)
      // From now on only onDrawFrame runs for this view.
      glViews[v] = true
    }
    shadowOf(Looper.getMainLooper()).idle()
    val shadowApp = shadowOf(app)
    while (true) {
      // A started service reuses its class's controller with the new intent, or is built and
      // created. After each startCommand the looper runs, and starts it triggers are picked up by
      // this same loop.
      val intent = shadowApp.nextStartedService ?: break
      val cls = Class.forName(intent.component!!.className)
      @Suppress("UNCHECKED_CAST")
      val controller = services[cls]?.withIntent(intent)
        ?: Robolectric.buildService(cls as Class<Service>, intent).create().also { services[cls] = it }
      controller.startCommand(0, 1)
      shadowOf(Looper.getMainLooper()).idle()
    }
    while (true) {
      // Explicitly stopped services are destroyed and forgotten.
      val intent = shadowApp.nextStoppedService ?: break
      services.remove(Class.forName(intent.component!!.className))?.destroy()
    }
    // Services that stopped themselves are destroyed and removed too.
    services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    shadowOf(Looper.getMainLooper()).idle()

    // Telecom's part: it lets each reported call through, and has a ringing self-managed call show its UI.
    telecom.allIncomingCalls.drop(callsSeen.first).forEach { record ->
      telecom.allowIncomingCall(record)?.takeIf { it.state == Connection.STATE_RINGING }?.onShowIncomingCallUi()
    }
    // Outgoing calls are allowed without any UI step.
    telecom.allOutgoingCalls.drop(callsSeen.second).forEach { telecom.allowOutgoingCall(it) }
    // Recorded after allowing, so the next pass handles only newer records.
    callsSeen = telecom.allIncomingCalls.size to telecom.allOutgoingCalls.size
    shadowOf(Looper.getMainLooper()).idle()

    val nm = notificationManager()
    // Each notification is summarised as "title | text [Action, Action]" plus " +picture" when it
    // has a large icon, e.g. "7 Caller | Hello [Reply]".
    val now = nm.activeNotifications.associate { sbn ->
      val n = sbn.notification
      val title = n.extras.getCharSequence("android.title")
      val text = n.extras.getCharSequence("android.text")
      val actions = n.actions.orEmpty().joinToString(", ") { it.title.toString() }
      "${sbn.id}" to "$title | $text [$actions]" + if (n.getLargeIcon() != null) " +picture" else ""
    }
    // Printed only when new or changed since the last pass.
    now.forEach { (id, shown) -> if (notifications[id] != shown) out.println("notification $id $shown") }
    // Ids present last pass but gone now are reported as removed.
    notifications.keys.filter { it !in now }.forEach { out.println("notification $it removed") }
    notifications.clear()
    notifications.putAll(now)

    // published holds, per method name, the first argument of its latest call, or true for
    // no-argument calls.
    mediaSessions.forEachIndexed { i, s ->
      val m = s.published["setMetadata"] as MediaMetadata?
      val state = s.published["setPlaybackState"] as PlaybackState?
      val actions = SESSION_ACTIONS.filter { (bit, _) -> (state?.actions ?: 0L) and bit != 0L }.joinToString(", ") { it.second }
      // Once destroySession was called the session shows "released". Otherwise states outside
      // SESSION_STATES print as their number, actions are listed in SESSION_ACTIONS order, and "
      // inactive" is added unless setActive(true) was last.
      val shown = if (s.published.containsKey("destroySession")) "released" else
        "${m?.getString(MediaMetadata.METADATA_KEY_TITLE)} | ${m?.getString(MediaMetadata.METADATA_KEY_ARTIST)}" +
          " (${m?.getLong(MediaMetadata.METADATA_KEY_DURATION)} ms${if (m?.getBitmap(MediaMetadata.METADATA_KEY_ART) != null) " +picture" else ""})" +
          " ${SESSION_STATES[state?.state] ?: state?.state} at ${state?.position} ms x${state?.playbackSpeed} [$actions]" +
          if (s.published["setActive"] == true) "" else " inactive"
      // Printed only on change.
      if (shown != s.shown) out.println("session $i $shown")
      s.shown = shown
    }

    while (true) {
      // Drains every activity start requested since the last pass.
      val intent = shadowApp.nextStartedActivity ?: break
      out.println("activity ${intent.action} ${intent.dataString}")
    }
    val events = runtime.events
    // Continues where the previous pass stopped, so each event prints once.
    while (eventsShown < events.size) {
      val e = events[eventsShown++]
      out.println("event ${e.module}.${e.name} ${json(e.body)}")
    }
    while (true) out.println(requests.poll() ?: break)
    // Only tasks started since the last pass.
    HeadlessJsTaskService.startedTasks.drop(tasksShown).forEach { out.println("headless ${it.taskKey} ${json(it.data.toHashMap())}") }
    tasksShown = HeadlessJsTaskService.startedTasks.size
    // Prints settled calls in call order ("result" when code is null, else "rejected") and removes
    // them. Unsettled ones stay for later passes.
    pending.removeAll { (name, p) ->
      p.settled.also { settled ->
        if (!settled) return@also
        out.println(if (p.code == null) "result ${json(p.value)}" else "rejected ${p.code} ${p.message}")
      }
    }
  }

  /** An argument "\$name.key..." stands for the result that a call saved `as` name, at that key path. */
  private fun recall(v: Any?): Any? = when (v) {
    is String -> if (!v.startsWith("\$")) v else v.drop(1).split(".").let { path ->
      path.drop(1).fold(saved[path[0]]) { value, key -> (value as Map<*, *>)[key] }
    }
    is List<*> -> v.map(::recall)
    is Map<*, *> -> v.mapValues { recall(it.value) }
    else -> v
  }

  /**
   * Throws if the system service is unavailable.
   */
  private fun notificationManager() = app.getSystemService(NotificationManager::class.java)!!

  /** Robolectric's media session service keeps nothing: in its place the host keeps each session's
   *  callback (for `session` lines) and what the session publishes (printed as `session` lines). */
  private fun systemMediaSessions() {
    // Replaces the manager's private mService field by reflection with a proxy of the field's
    // interface type wrapping the original.
    val manager = app.getSystemService(MediaSessionManager::class.java)
    val service = MediaSessionManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
    service.set(manager, proxy(service.type, service.get(manager)) { m, args, system ->
      if (m.name != "createSession") return@proxy system()
      // The second createSession argument is kept as the session's callback for `session` lines.
      val seen = MediaSessionSeen(args[1]!!).also { mediaSessions += it }
      // Each call on the returned session records its name and first argument (true when none),
      // then is forwarded.
      proxy(m.returnType, system()!!) { call, a, session -> seen.published[call.name] = a.firstOrNull() ?: true; session() }
    })
  }

  /**
   * A dynamic proxy of one interface. handle gets the method, its arguments (empty when none) and
   * a thunk that forwards to target, unwrapping InvocationTargetException so callers see the
   * original exception.
   */
  private fun proxy(type: Class<*>, target: Any, handle: (java.lang.reflect.Method, Array<Any?>, () -> Any?) -> Any?): Any =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
      val args = a ?: arrayOf()
      handle(m, args) { try { m.invoke(target, *args) } catch (e: InvocationTargetException) { throw e.targetException } }
    }

  companion object {
    /**
     * States outside this map print as their number.
     */
    private val SESSION_STATES = mapOf(PlaybackState.STATE_STOPPED to "stopped", PlaybackState.STATE_PAUSED to "paused", PlaybackState.STATE_PLAYING to "playing")
    /**
     * List order is the order actions are printed.
     */
    private val SESSION_ACTIONS = listOf(
      PlaybackState.ACTION_STOP to "stop", PlaybackState.ACTION_PAUSE to "pause", PlaybackState.ACTION_PLAY to "play",
      PlaybackState.ACTION_SKIP_TO_NEXT to "next", PlaybackState.ACTION_SEEK_TO to "seek", PlaybackState.ACTION_PLAY_PAUSE to "play/pause",
    )

    /** Runs the main looper until [promise] settles, for up to [timeoutMs] of real time. */
    fun settle(promise: JsPromise, timeoutMs: Long = 5000): JsPromise {
      // The looper runs repeatedly with 5 ms sleeps between rounds until the promise settles or
      // the deadline passes. The promise is returned either way.
      val end = System.currentTimeMillis() + timeoutMs
      while (!promise.settled && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!promise.settled) Thread.sleep(5)
      }
      return promise
    }

    /** A JSON value as JS hands it over: objects as maps, arrays as lists. */
    fun jsValue(v: Any?): Any? = when (v) {
      // JSONObject.NULL and null both become null; objects become maps in their keys() order.
      JSONObject.NULL, null -> null
      is JSONObject -> v.keys().asSequence().associateWith { jsValue(v.get(it)) }
      is JSONArray -> (0 until v.length()).map { jsValue(v.get(it)) }
      else -> v
    }

    /** A value as JS would print it. */
    fun json(v: Any?): String = when (v) {
      // Integral floating values print like JS: 3.0 → "3", 2.5 → "2.5"; NaN fails the rint test
      // and prints "NaN". Bundle keys are sorted, and Records are printed by their declared
      // fields.
      null, Unit -> "null"
      is String -> JSONObject.quote(v)
      is Double, is Float -> (v as Number).toDouble().let { if (it == Math.rint(it) && !it.isInfinite()) it.toLong().toString() else it.toString() }
      is Number, is Boolean -> v.toString()
      is Map<*, *> -> v.entries.joinToString(",", "{", "}") { (k, x) -> "${JSONObject.quote(k.toString())}:${json(x)}" }
      is Bundle -> json(v.keySet().sorted().associateWith { @Suppress("DEPRECATION") v.get(it) })
      is Iterable<*> -> v.joinToString(",", "[", "]") { json(it) }
      is Array<*> -> json(v.toList())
      is IntArray -> json(v.toList())
      is Record -> json(v.javaClass.declaredFields.associate { f -> f.isAccessible = true; f.name to f.get(v) })
      else -> JSONObject.quote(v.toString())
    }

    /** An installed app is signed (Robolectric's package is not): gives [app] its certificate. */
    fun sign(app: Application) {
      // The package's signing info gets one certificate made from a fixed string's bytes.
      shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("obnotor host example certificate".toByteArray()))) }
    }

    /** `{"parcelable": "<class>", "args": [...]}`: the Parcelable that the class's constructor makes from the args. */
    fun parcelable(o: JSONObject): Parcelable {
      val args = (jsValue(o.optJSONArray("args") ?: JSONArray()) as List<*>).toTypedArray()
      // Uses the first public constructor whose parameter count equals the args count. The args
      // stay as JSON parsing typed them.
      return Class.forName(o.getString("parcelable")).constructors.first { it.parameterCount == args.size }.newInstance(*args) as Parcelable
    }

    /**
     * A nested object becomes a Parcelable when it has "parcelable", otherwise a nested Bundle.
     * Ints, longs, doubles and booleans keep their type; anything else, arrays and JSON null
     * included, is stored as its string.
     */
    fun bundle(o: JSONObject): Bundle = Bundle().apply {
      for (key in o.keys()) {
        when (val v = o.get(key)) {
          is JSONObject if v.has("parcelable") -> putParcelable(key, parcelable(v))
          is JSONObject -> putBundle(key, bundle(v))
          is Int -> putInt(key, v)
          is Long -> putLong(key, v)
          is Double -> putDouble(key, v)
          is Boolean -> putBoolean(key, v)
          else -> putString(key, v.toString())
        }
      }
    }
  }
}
