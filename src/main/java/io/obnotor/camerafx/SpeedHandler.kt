package io.obnotor.camerafx

import expo.modules.kotlin.Promise

/**
 * Settles a promise from a path-or-error callback. A non-null path resolves, even if a message is
 * also passed.
 */
internal class SpeedHandler(private val promise: Promise) : (String?, String?) -> Unit {
    override fun invoke(path: String?, errorMessage: String?) {
        // A null path rejects with E_SPEED and uses the given message, or "speed change failed" if
        // it is null.
        if (path != null) promise.resolve(path)
        else promise.reject("E_SPEED", errorMessage ?: "speed change failed", null)
    }
}
