package io.obnotor.camerafx

import expo.modules.kotlin.Promise

/**
 * Settles a promise from a path-or-error callback. A non-null path resolves, even if a message is
 * also passed.
 */
internal class MuxAltHandler(private val promise: Promise) : (String?, String?) -> Unit {
    override fun invoke(path: String?, errorMessage: String?) {
        // This uses the same E_MUX code and default text as MuxHandler, so rejections from the two
        // look identical.
        if (path != null) promise.resolve(path)
        else promise.reject("E_MUX", errorMessage ?: "mux failed", null)
    }
}
