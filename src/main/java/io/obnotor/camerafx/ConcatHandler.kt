package io.obnotor.camerafx

import expo.modules.kotlin.Promise

/**
 * Settles a promise from a path-or-error callback, and the path wins even when a message arrives
 * too.
 */
internal class ConcatHandler(private val promise: Promise) : (String?, String?) -> Unit {
    override fun invoke(path: String?, errorMessage: String?) {
        // A null path rejects with E_CONCAT and uses the message, or "join failed" if it is null.
        if (path != null) promise.resolve(path)
        else promise.reject("E_CONCAT", errorMessage ?: "join failed", null)
    }
}
