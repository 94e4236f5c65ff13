/*
 * Passes each intent it receives to ShareTarget.observe and returns nothing.
 */
package io.obnotor.calls

import android.content.Intent

import kotlin.jvm.functions.Function1

class ObserveIntentFunction : Function1<Intent, Unit> {
  override fun invoke(intent: Intent) {
    ShareTarget.observe(intent)
  }
}
