package io.obnotor.camerafx

import expo.modules.kotlin.Promise

/**
 * Settles a promise from a path-or-error callback. A non-null path resolves, even if a message is
 * also passed.
 */
internal class MuxHandler(private val promise: Promise) : (String?, String?) -> Unit {
    override fun invoke(path: String?, errorMessage: String?) {
        // A null path rejects with E_MUX and uses the given message, or "mux failed" if it is
        // null.
        if (path != null) promise.resolve(path)
        else promise.reject("E_MUX", errorMessage ?: "mux failed", null)
    }
}
