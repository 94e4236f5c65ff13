package io.obnotor.camerafx

import expo.modules.kotlin.Promise

/**
 * Resolves the wrapped promise with the Boolean it receives, so false resolves and never rejects.
 */
internal class BooleanResultHandler(private val promise: Promise) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        promise.resolve(ok)
    }
}
