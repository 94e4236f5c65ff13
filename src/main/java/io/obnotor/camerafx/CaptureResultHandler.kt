package io.obnotor.camerafx

import expo.modules.kotlin.Promise

/**
 * Turns a nullable capture path into a promise outcome. A non-null path resolves, and null rejects
 * with E_CAPTURE.
 */
internal class CaptureResultHandler(private val promise: Promise) : (String?) -> Unit {
    override fun invoke(path: String?) {
        if (path != null) promise.resolve(path) else promise.reject("E_CAPTURE", "capture failed", null)
    }
}
