// The host example: it does the part of the app that loads the modules, and of Android, under
// Robolectric. `mvn -q test-compile exec:exec -Dscript=FILE` runs FILE, one JSON object a line
// (README), and prints one line per outcome.
package io.obnotor.example

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Bitmap
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.telecom.Connection
import android.telecom.TelecomManager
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
import io.obnotor.calls.ObnotorCallsModule
import io.obnotor.calls.ObnotorCallsPackage
import io.obnotor.keyvault.ObnotorKeyVaultModule
import io.obnotor.sms.ObnotorSmsModule
import io.obnotor.storeupdate.ObnotorStoreUpdateModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/** The app's generated module list: every module that the build holds. */
val MODULES: List<() -> Module> = listOf(
  ::ObnotorKeyVaultModule,
  ::ObnotorSmsModule,
  ::ObnotorStoreUpdateModule,
  ::ObnotorCallsModule,
)

/** The Expo packages whose lifecycle listeners run when the application is created. */
val PACKAGES: List<() -> Package> = listOf(::ObnotorCallsPackage)

fun main() {
  val result = JUnitCore().run(Request.method(HostRun::class.java, "run"))
  result.failures.forEach { System.err.println(it.trace) }
  System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** Robolectric's sandbox is entered through its JUnit runner; this runs the script there. */
@RunWith(RobolectricTestRunner::class)
class HostRun {
  @Test
  fun run() {
    val host = Host(System.out)
    File(System.getProperty("script")).readLines().filter { it.isNotBlank() }.forEach(host::step)
    host.runtime.destroy()
    host.server?.stop(0)
  }
}

class Host(private val out: PrintStream) {
  val app: Application = RuntimeEnvironment.getApplication()
  val runtime = AppContext(app)
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val pending = ArrayList<Pair<String, JsPromise>>()
  private val services = HashMap<Class<*>, ServiceController<out Service>>()
  private val notifications = HashMap<String, String>()
  private var eventsShown = 0
  private val telecom = shadowOf(app.getSystemService(TelecomManager::class.java)).apply { callRequestMode = CallRequestMode.MANUAL }
  private var callsSeen = 0 to 0
  private var tasksShown = 0
  private val requests = ConcurrentLinkedQueue<String>()
  var server: HttpServer? = null

  init {
    runtime.currentActivity = activity
    sign(app)
    MODULES.forEach { runtime.install(it()) }
    PACKAGES.forEach { p -> p().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) } }
    androidPart()
  }

  /** Runs one script line, then Android's part. */
  fun step(line: String) {
    val cmd = JSONObject(line)
    when {
      cmd.has("call") -> {
        val (module, function) = cmd.getString("call").split(".", limit = 2)
        val args = jsValue(cmd.optJSONArray("args") ?: JSONArray()) as List<*>
        pending += cmd.getString("call") to runtime.call(module, function, args)
        settle(pending.last().second)
      }
      cmd.has("view") -> {
        val module = cmd.getString("view")
        val view = runtime.createView(module, activity)
        activity.setContentView(view)
        @Suppress("UNCHECKED_CAST")
        runtime.setProps(module, view, jsValue(cmd.optJSONObject("props") ?: JSONObject()) as Map<String, Any?>)
        out.println("view $module")
      }
      cmd.has("grant") -> (jsValue(cmd.getJSONArray("grant")) as List<*>).forEach { shadowOf(app).grantPermissions(it as String) }
      cmd.has("broadcast") -> {
        val b = cmd.getJSONObject("broadcast")
        val intent = Intent(b.getString("action")).setPackage(app.packageName)
        b.optJSONObject("extras")?.let { intent.putExtras(bundle(it)) }
        app.sendBroadcast(intent, b.optString("permission").ifEmpty { null })
      }
      cmd.has("tap") -> {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val n = nm.activeNotifications.first { "${it.id}" == cmd.getString("tap") }.notification
        val action = cmd.optString("action")
        (if (action.isEmpty()) n.contentIntent else n.actions.first { it.title == action }.actionIntent).send()
      }
      cmd.has("swipe") -> {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val sbn = nm.activeNotifications.first { "${it.id}" == cmd.getString("swipe") }
        nm.cancel(sbn.tag, sbn.id)
        sbn.notification.deleteIntent?.send()
      }
      cmd.has("intent") -> {
        val i = cmd.getJSONObject("intent")
        runtime.newIntent(Intent(i.getString("action")).apply { i.optJSONObject("extras")?.let { putExtras(bundle(it)) } })
      }
      cmd.has("push") -> firebase(FirebaseMessagingService.ACTION_MESSAGING_EVENT).apply {
        val data = cmd.getJSONObject("push").getJSONObject("data")
        data.keys().forEach { putExtra(it, data.get(it).toString()) }
      }.let { app.startService(it) }
      cmd.has("token") -> app.startService(firebase(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", cmd.getString("token")))
      cmd.has("foreground") -> (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState =
        if (cmd.getBoolean("foreground")) Lifecycle.State.RESUMED else Lifecycle.State.CREATED
      cmd.has("server") -> server = serve(cmd.getInt("server"))
      cmd.has("observe") -> cmd.getString("observe").split(".", limit = 2).let { (m, e) -> runtime.startObserving(m, e) }
      cmd.has("wait") -> {
        val end = System.currentTimeMillis() + cmd.getLong("wait")
        do {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
          Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
      }
      else -> out.println("unknown $line")
    }
    androidPart()
  }

  /** Firebase's part: an intent for the app's messaging service (the manifest's FirebaseMessagingService). */
  private fun firebase(action: String): Intent {
    val services = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty()
    val service = services.first { FirebaseMessagingService::class.java.isAssignableFrom(Class.forName(it.name)) }
    return Intent(action).setClassName(app, service.name)
  }

  /** A server on 127.0.0.1 that takes every POST and answers every GET with an image. */
  private fun serve(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    val image = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    createContext("/") { ex ->
      val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
      requests += listOfNotNull("request", ex.requestMethod, ex.requestURI, ex.requestHeaders.getFirst("Authorization"), body.ifEmpty { null }).joinToString(" ")
      val reply = if (ex.requestMethod == "GET") image else "{}".toByteArray()
      ex.sendResponseHeaders(200, reply.size.toLong())
      ex.responseBody.use { it.write(reply) }
    }
    start()
  }

  /** Android's part: the main looper and the services the code started, then what a user sees. */
  fun androidPart() {
    shadowOf(Looper.getMainLooper()).idle()
    val shadowApp = shadowOf(app)
    while (true) {
      val intent = shadowApp.nextStartedService ?: break
      val cls = Class.forName(intent.component!!.className)
      @Suppress("UNCHECKED_CAST")
      val controller = services[cls]?.withIntent(intent)
        ?: Robolectric.buildService(cls as Class<Service>, intent).create().also { services[cls] = it }
      controller.startCommand(0, 1)
      shadowOf(Looper.getMainLooper()).idle()
    }
    while (true) {
      val intent = shadowApp.nextStoppedService ?: break
      services.remove(Class.forName(intent.component!!.className))?.destroy()
    }
    services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    shadowOf(Looper.getMainLooper()).idle()

    // Telecom's part: it lets each reported call through, and has a ringing self-managed call show its UI.
    telecom.allIncomingCalls.drop(callsSeen.first).forEach { record ->
      telecom.allowIncomingCall(record)?.takeIf { it.state == Connection.STATE_RINGING }?.onShowIncomingCallUi()
    }
    telecom.allOutgoingCalls.drop(callsSeen.second).forEach { telecom.allowOutgoingCall(it) }
    callsSeen = telecom.allIncomingCalls.size to telecom.allOutgoingCalls.size
    shadowOf(Looper.getMainLooper()).idle()

    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val now = nm.activeNotifications.associate { sbn ->
      val n = sbn.notification
      val title = n.extras.getCharSequence("android.title")
      val text = n.extras.getCharSequence("android.text")
      val actions = n.actions.orEmpty().joinToString(", ") { it.title.toString() }
      "${sbn.id}" to "$title | $text [$actions]"
    }
    now.forEach { (id, shown) -> if (notifications[id] != shown) out.println("notification $id $shown") }
    notifications.keys.filter { it !in now }.forEach { out.println("notification $it removed") }
    notifications.clear()
    notifications.putAll(now)

    while (true) {
      val intent = shadowApp.nextStartedActivity ?: break
      out.println("activity ${intent.action} ${intent.dataString}")
    }
    val events = runtime.events
    while (eventsShown < events.size) {
      val e = events[eventsShown++]
      out.println("event ${e.module}.${e.name} ${json(e.body)}")
    }
    while (true) out.println(requests.poll() ?: break)
    HeadlessJsTaskService.startedTasks.drop(tasksShown).forEach { out.println("headless ${it.taskKey} ${json(it.data.toHashMap())}") }
    tasksShown = HeadlessJsTaskService.startedTasks.size
    pending.removeAll { (name, p) ->
      p.settled.also { settled ->
        if (!settled) return@also
        out.println(if (p.code == null) "result ${json(p.value)}" else "rejected ${p.code} ${p.message}")
      }
    }
  }

  companion object {
    /** Runs the main looper until [promise] settles, for up to [timeoutMs] of real time. */
    fun settle(promise: JsPromise, timeoutMs: Long = 5000): JsPromise {
      val end = System.currentTimeMillis() + timeoutMs
      while (!promise.settled && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!promise.settled) Thread.sleep(5)
      }
      return promise
    }

    /** A JSON value as JS hands it over: objects as maps, arrays as lists. */
    fun jsValue(v: Any?): Any? = when (v) {
      JSONObject.NULL, null -> null
      is JSONObject -> v.keys().asSequence().associateWith { jsValue(v.get(it)) }
      is JSONArray -> (0 until v.length()).map { jsValue(v.get(it)) }
      else -> v
    }

    /** A value as JS would print it. */
    fun json(v: Any?): String = when (v) {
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
      shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
        SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("obnotor host example certificate".toByteArray()))) }
    }

    /** `{"parcelable": "<class>", "args": [...]}`: the Parcelable that the class's constructor makes from the args. */
    fun parcelable(o: JSONObject): Parcelable {
      val args = (jsValue(o.optJSONArray("args") ?: JSONArray()) as List<*>).toTypedArray()
      return Class.forName(o.getString("parcelable")).constructors.first { it.parameterCount == args.size }.newInstance(*args) as Parcelable
    }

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
