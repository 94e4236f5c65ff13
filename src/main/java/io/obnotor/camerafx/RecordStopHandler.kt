package io.obnotor.camerafx

import expo.modules.kotlin.Promise

/**
 * Maps the stop result to a promise outcome. A file path resolves, and null rejects with
 * E_RECORD_STOP.
 */
internal class RecordStopHandler(private val promise: Promise) : (String?) -> Unit {
    override fun invoke(path: String?) {
        if (path != null) promise.resolve(path) else promise.reject("E_RECORD_STOP", "recording produced no file", null)
    }
}
