// Part of the Expo Modules stand-in: `val onEvent by EventDispatcher()` in a view sends the
// event under the property's name, from the module that created the view.
package expo.modules.kotlin.viewevent

import android.view.View
import expo.modules.kotlin.AppContext
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(thisRef: View, property: KProperty<*>) = ViewEventCallback(property.name, thisRef)
}

class ViewEventCallback(private val name: String, private val view: View) {
  operator fun invoke(body: Map<String, Any?> = emptyMap()) = AppContext.emitFromView(view, name, body)
}
