package io.obnotor.camerafx

import expo.modules.kotlin.Promise

/**
 * Settles a promise from a path-or-error callback, and any non-null path resolves even alongside a
 * message.
 */
internal class GradeHandler(private val promise: Promise) : (String?, String?) -> Unit {
    override fun invoke(path: String?, errorMessage: String?) {
        // A null path rejects with E_GRADE and uses the given message, or a fixed default if it is
        // null.
        if (path != null) promise.resolve(path)
        else promise.reject("E_GRADE", errorMessage ?: "the look could not be applied", null)
    }
}
