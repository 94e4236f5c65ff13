// Stand-in for Expo Modules' Module base class (the Expo runtime can't be had here).
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the runtime when it installs the module. */
  lateinit var appContext: AppContext
    internal set

  internal var name: String = ""

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.emit(this.name, name, body)

  fun sendEvent(name: String, body: Bundle?) = appContext.emit(this.name, name, body)
}
