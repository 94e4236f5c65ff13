/*
 * Resolves the wrapped promise with the string it receives.
 */
package io.obnotor.calls

import expo.modules.kotlin.Promise

internal class ResolveTokenCallback(
        private val promise: Promise
) : Function1<String, Unit> {
    override fun invoke(t: String) { promise.resolve(t) }
}
