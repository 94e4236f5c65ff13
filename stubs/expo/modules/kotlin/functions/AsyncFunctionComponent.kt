// Part of the Expo Modules stand-in: a defined function, and where an AsyncFunction runs.
package expo.modules.kotlin.functions

import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope

class FunctionDef(
  val async: Boolean,
  /** The JS arguments' declared types, the trailing Promise left out. */
  val types: List<Type>,
  val takesPromise: Boolean,
  val body: (Array<Any?>) -> Any?,
) {
  /** [Queues.MAIN], a [CoroutineScope], or null for the module's background queue. */
  @Volatile var queue: Any? = null
}

class AsyncFunctionComponent internal constructor(private val def: FunctionDef) {
  fun runOnQueue(queue: Queues) = apply { def.queue = queue }

  fun runOnQueue(scope: CoroutineScope) = apply { def.queue = scope }
}
