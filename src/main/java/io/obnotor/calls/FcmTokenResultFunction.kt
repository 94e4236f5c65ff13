/*
 * Makes the same token request, but args[0] must be the Promise, which the listeners settle later;
 * the return value is the Firebase Task, not the token.
 */
package io.obnotor.calls

import com.google.firebase.messaging.FirebaseMessaging

import expo.modules.kotlin.Promise

internal class FcmTokenResultFunction : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        val promise = args[0] as Promise
        return FirebaseMessaging.getInstance().token
                .addOnSuccessListener(ResolveTokenCallback(promise))
                .addOnFailureListener(RejectTokenFailure(promise))
    }
}
