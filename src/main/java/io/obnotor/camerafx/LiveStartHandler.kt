package io.obnotor.camerafx

import com.facebook.react.bridge.WritableMap
import expo.modules.kotlin.Promise

/**
 * Resolves the promise with the info map when one is supplied. A null map rejects with
 * E_LIVE_START.
 */
internal class LiveStartHandler(private val promise: Promise) : (WritableMap?) -> Unit {
    override fun invoke(info: WritableMap?) {
        if (info != null) promise.resolve(info) else promise.reject("E_LIVE_START", "could not start live output", null)
    }
}
