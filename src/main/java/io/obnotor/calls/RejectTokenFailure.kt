/*
 * Rejects the promise with code ERR_FCM_TOKEN, the error's message (empty if null) and the error
 * as cause.
 */
package io.obnotor.calls

import com.google.android.gms.tasks.OnFailureListener

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

internal class RejectTokenFailure(
        private val promise: Promise
) : OnFailureListener {
    override fun onFailure(err: Exception) {
        promise.reject(CodedException("ERR_FCM_TOKEN", err.message ?: "", err))
    }
}
