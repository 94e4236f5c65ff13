// Stand-in for the Expo Modules runtime (it can't be had here). Modules see `reactContext` and
// `currentActivity`; the host (example/) and tests install modules, run a function by its JS name
// with JS values, create a module's view and apply props, and read the events that modules send.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null

  class Event(val module: String, val name: String, val body: Any?)

  /** Every event sent so far, in order. */
  val events = CopyOnWriteArrayList<Event>()
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

  private val queue = Executors.newSingleThreadExecutor { r -> Thread(r, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }

  fun install(module: Module): Module {
    module.appContext = this
    val definition = module.definition()
    module.name = definition.name
    modules[definition.name] = module to definition
    definition.onCreate.forEach { it() }
    return module
  }

  private fun definition(module: String): ModuleDefinitionData =
    modules[module]?.second ?: throw IllegalArgumentException("no module $module")

  /** Runs [module]'s function [function] as JS would; the returned promise settles when it ends. */
  fun call(module: String, function: String, args: List<Any?> = emptyList()): JsPromise {
    val promise = JsPromise()
    val fn = definition(module).functions[function]
    if (fn == null) {
      promise.reject("ERR_FUNCTION_NOT_FOUND", "$module has no function $function", null)
      return promise
    }
    val run = Runnable {
      try {
        if (args.size > fn.types.size) throw CodedException("ERR_INVALID_ARGS", "$function takes ${fn.types.size} arguments", null)
        val converted = fn.types.mapIndexed { i, type -> JsValues.convert(args.getOrNull(i), type) }
        val result = fn.body((if (fn.takesPromise) converted + promise else converted).toTypedArray())
        if (!fn.takesPromise) promise.resolve(result)
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Throwable) {
        promise.reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
      }
    }
    if (!fn.async) run.run() else when (val q = fn.queue) {
      Queues.MAIN -> Handler(Looper.getMainLooper()).post(run)
      is CoroutineScope -> q.launch { run.run() }
      else -> queue.execute(run)
    }
    return promise
  }

  /** Creates [module]'s view, as the React tree would mount it. */
  fun createView(module: String, context: Context): View {
    val viewClass = definition(module).view?.viewClass?.java ?: throw IllegalArgumentException("$module has no view")
    val view = viewClass.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Context::class.java, AppContext::class.java)) }
      ?.newInstance(context, this)
      ?: viewClass.getConstructor(Context::class.java).newInstance(context)
    synchronized(viewOwners) { viewOwners[view as View] = this to module }
    return view as View
  }

  /** Applies JS props to a view that [createView] made. */
  fun setProps(module: String, view: View, props: Map<String, Any?>) {
    val viewDefinition = definition(module).view ?: throw IllegalArgumentException("$module has no view")
    for ((name, value) in props) {
      val (type, setter) = viewDefinition.props[name] ?: throw IllegalArgumentException("$module's view has no prop $name")
      setter(view, JsValues.convert(value, type))
    }
  }

  fun startObserving(module: String, event: String) =
    definition(module).onStartObserving.filter { it.first == null || it.first == event }.forEach { it.second() }

  /** Hands an intent that reached the activity to every module. */
  fun newIntent(intent: Intent) = modules.values.forEach { (_, d) -> d.onNewIntent.forEach { it(intent) } }

  fun destroy() {
    modules.values.forEach { (_, d) -> d.onDestroy.forEach { it() } }
    queue.shutdown()
  }

  internal fun emit(module: String, name: String, body: Any?) {
    events += Event(module, name, body)
  }

  companion object {
    private val viewOwners = WeakHashMap<View, Pair<AppContext, String>>()

    internal fun emitFromView(view: View, name: String, body: Any?) {
      val (context, module) = synchronized(viewOwners) { viewOwners[view] } ?: return
      context.emit(module, name, body)
    }
  }
}
