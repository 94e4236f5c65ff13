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
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Looper
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JsPromise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.records.Record
import io.obnotor.camerafx.ObnotorCameraFxModule
import io.obnotor.keyvault.ObnotorKeyVaultModule
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The app's generated module list: every module that the build holds. */
val MODULES: List<() -> Module> = listOf(::ObnotorKeyVaultModule, ::ObnotorCameraFxModule)

/** The Expo packages whose lifecycle listeners run when the application is created. */
val PACKAGES: List<() -> Package> = listOf()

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
  /** The GL views shown, and whether their renderer has had its surface. */
  private val glViews = LinkedHashMap<GLSurfaceView, Boolean>()

  init {
    runtime.currentActivity = activity
    // The device's cameras: a back one and a front one.
    for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
      val chars = ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) }
      shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, chars)
    }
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
        if (view is GLSurfaceView && view is GLSurfaceView.Renderer) glViews[view] = false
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

  /** Android's part: the main looper and the services the code started, then what a user sees. */
  fun androidPart() {
    // A GLSurfaceView's renderer: Robolectric's GL thread gets no EGL surface, so the host hands the
    // renderer its surface once, then a frame a step, on that thread.
    for ((v, surfaced) in glViews) {
      val r = v as GLSurfaceView.Renderer
      val drawn = CountDownLatch(1)
      v.queueEvent {
        if (!surfaced) { r.onSurfaceCreated(null, null); r.onSurfaceChanged(null, maxOf(v.width, 1), maxOf(v.height, 1)) }
        r.onDrawFrame(null)
        drawn.countDown()
      }
      drawn.await(5, TimeUnit.SECONDS)
      glViews[v] = true
    }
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

    fun bundle(o: JSONObject): Bundle = Bundle().apply {
      for (key in o.keys()) {
        when (val v = o.get(key)) {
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
