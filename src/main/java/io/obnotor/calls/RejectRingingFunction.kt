/*
 * Forwards args[0], cast to String, to ObnotorCallsBridge.rejectRinging, without using the
 * promise.
 */
package io.obnotor.calls

import expo.modules.kotlin.Promise

internal class RejectRingingFunction : Function2<Array<Any?>, Promise, Unit> {
    override fun invoke(args: Array<Any?>, promise: Promise) { ObnotorCallsBridge.rejectRinging(args[0] as String) }
}
