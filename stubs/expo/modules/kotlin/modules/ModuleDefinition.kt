// Stand-in for Expo Modules' definition DSL: it records the module's name, events,
// functions, lifecycle hooks and view, for the stand-in runtime (AppContext) to run.
@file:OptIn(ExperimentalStdlibApi::class)
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.FunctionDef
import expo.modules.kotlin.views.ViewDefinitionBuilder
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

class ModuleDefinitionData internal constructor() {
  var name: String = ""
    internal set
  internal val events = ArrayList<String>()
  internal val functions = LinkedHashMap<String, FunctionDef>()
  internal val onCreate = ArrayList<() -> Unit>()
  internal val onDestroy = ArrayList<() -> Unit>()
  internal val onStartObserving = ArrayList<Pair<String?, () -> Unit>>()
  internal val onStopObserving = ArrayList<Pair<String?, () -> Unit>>()
  internal val onNewIntent = ArrayList<(Intent) -> Unit>()
  internal var view: ViewDefinitionBuilder<*>? = null
}

class ModuleDefinitionBuilder internal constructor() {
  @PublishedApi internal val data = ModuleDefinitionData()

  fun Name(name: String) {
    data.name = name
  }

  fun Events(vararg names: String) {
    data.events += names
  }

  fun OnCreate(body: () -> Unit) {
    data.onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    data.onDestroy += body
  }

  fun OnStartObserving(eventName: String? = null, body: () -> Unit) {
    data.onStartObserving += eventName to body
  }

  fun OnStopObserving(eventName: String? = null, body: () -> Unit) {
    data.onStopObserving += eventName to body
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    data.onNewIntent += body
  }

  fun <V : android.view.View> View(viewClass: KClass<V>, block: ViewDefinitionBuilder<V>.() -> Unit) {
    data.view = ViewDefinitionBuilder(viewClass).apply(block)
  }

  @PublishedApi
  internal fun define(name: String, async: Boolean, types: List<Type>, body: (Array<Any?>) -> Any?): AsyncFunctionComponent {
    val takesPromise = types.lastOrNull() == Promise::class.java
    val def = FunctionDef(async, if (takesPromise) types.dropLast(1) else types, takesPromise, body)
    data.functions[name] = def
    return AsyncFunctionComponent(def)
  }

  /**
   * This stub declares AsyncFunction for at most six JS parameters, counting a trailing Promise,
   * whereas Expo Modules has overloads for up to eight, so a longer lambda here does not compile.
   */
  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) = define(name, true, emptyList()) { body() }

  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) =
    define(name, true, listOf(typeOf<P0>().javaType)) { a -> body(a[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    define(name, true, listOf(typeOf<P0>().javaType, typeOf<P1>().javaType)) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
    define(name, true, listOf(typeOf<P0>().javaType, typeOf<P1>().javaType, typeOf<P2>().javaType)) { a ->
      body(a[0] as P0, a[1] as P1, a[2] as P2)
    }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3) -> R,
  ) = define(name, true, listOf(typeOf<P0>().javaType, typeOf<P1>().javaType, typeOf<P2>().javaType, typeOf<P3>().javaType)) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4) -> R,
  ) = define(
    name, true,
    listOf(typeOf<P0>().javaType, typeOf<P1>().javaType, typeOf<P2>().javaType, typeOf<P3>().javaType, typeOf<P4>().javaType),
  ) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = define(
    name, true,
    listOf(
      typeOf<P0>().javaType, typeOf<P1>().javaType, typeOf<P2>().javaType,
      typeOf<P3>().javaType, typeOf<P4>().javaType, typeOf<P5>().javaType,
    ),
  ) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5) }

  /**
   * Function and SyncFunction are declared here for at most two parameters, whereas Expo Modules
   * accepts up to eight. The body runs through the same define path as AsyncFunction, with async
   * set to false.
   */
  @JvmName("FunctionWithoutArgs")
  fun Function(name: String, body: () -> Any?) {
    define(name, false, emptyList()) { body() }
  }

  inline fun <reified P0, R> Function(name: String, noinline body: (P0) -> R) {
    define(name, false, listOf(typeOf<P0>().javaType)) { a -> body(a[0] as P0) }
  }

  inline fun <reified P0, reified P1, R> Function(name: String, noinline body: (P0, P1) -> R) {
    define(name, false, listOf(typeOf<P0>().javaType, typeOf<P1>().javaType)) { a -> body(a[0] as P0, a[1] as P1) }
  }

  @JvmName("SyncFunctionWithoutArgs")
  fun SyncFunction(name: String, body: () -> Any?) = Function(name, body)
}
