// Stand-in for Expo Modules' Promise (the Expo runtime can't be had here): what JS awaits.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)

  fun reject(exception: CodedException) = reject(exception.code, exception.message, exception.cause)
}

/** The promise that the stand-in runtime hands to a function: it keeps how the call ended. */
class JsPromise : Promise {
  @Volatile var settled = false
    private set
  @Volatile var value: Any? = null
    private set
  /** The rejection's code, or null when the promise resolved. */
  @Volatile var code: String? = null
    private set
  @Volatile var message: String? = null
    private set

  @Synchronized
  override fun resolve(value: Any?) {
    if (settled) return
    this.value = if (value == Unit) null else value
    settled = true
  }

  @Synchronized
  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    this.code = code
    this.message = message ?: cause?.message
    settled = true
  }
}
