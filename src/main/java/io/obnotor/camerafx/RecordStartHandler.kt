package io.obnotor.camerafx

import expo.modules.kotlin.Promise

/**
 * Maps the start flag to a promise outcome. True resolves with true, and false rejects with
 * E_RECORD_START.
 */
internal class RecordStartHandler(private val promise: Promise) : (Boolean) -> Unit {
    override fun invoke(started: Boolean) {
        if (started) promise.resolve(true) else promise.reject("E_RECORD_START", "could not start recording", null)
    }
}
