package io.obnotor.camerafx

import expo.modules.kotlin.Promise

/**
 * Settles a promise from a path-or-error callback. A non-null path resolves, even if a message is
 * also passed.
 */
internal class OverlaysHandler(private val promise: Promise) : (String?, String?) -> Unit {
    override fun invoke(path: String?, errorMessage: String?) {
        // A null path rejects with E_OVERLAYS and uses the message, or a fixed default if it is
        // null.
        if (path != null) promise.resolve(path)
        else promise.reject("E_OVERLAYS", errorMessage ?: "overlay burn failed", null)
    }
}
