/*
 * Adapts a Kotlin lambda to OnSuccessListener, passing each success result to it unchanged.
 */
package io.obnotor.calls

import com.google.android.gms.tasks.OnSuccessListener

internal class ObnotorCallsModuleOnSuccessListener(private val function: (result: Any?) -> Unit) :
  OnSuccessListener<Any?> {
  override fun onSuccess(result: Any?) {
    this.function.invoke(result)
  }
}
