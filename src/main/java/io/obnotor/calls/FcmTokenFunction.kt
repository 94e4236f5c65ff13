/*
 * Requests the Firebase Messaging token asynchronously and ignores args. ResolveTokenCallback
 * resolves the promise with the token, and RejectTokenFailure rejects it on failure.
 */
package io.obnotor.calls

import com.google.firebase.messaging.FirebaseMessaging

import expo.modules.kotlin.Promise

// Resolve the current FCM device token.
internal class FcmTokenFunction : Function2<Array<Any?>, Promise, Unit> {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        FirebaseMessaging.getInstance().token
                .addOnSuccessListener(ResolveTokenCallback(promise))
                .addOnFailureListener(RejectTokenFailure(promise))
    }
}
