// Part of the Expo Modules stand-in: a module's View with its props and events.
@file:OptIn(ExperimentalStdlibApi::class)
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

class ViewDefinitionBuilder<V : View>(val viewClass: KClass<V>) {
  internal val events = ArrayList<String>()
  val props = LinkedHashMap<String, Pair<Type, (View, Any?) -> Unit>>()

  fun Events(vararg names: String) {
    events += names
  }

  inline fun <reified T> Prop(name: String, noinline body: (V, T) -> Unit) {
    props[name] = typeOf<T>().javaType to { view, value -> body(view as V, value as T) }
  }
}

/** Base class of a module's view: a layout, made with its runtime. */
open class ExpoView(context: Context, @Suppress("UNUSED_PARAMETER") appContext: AppContext) : FrameLayout(context)
