/*
 * Requires args[0] to be a Double; otherwise the cast throws ClassCastException.
 */
package io.obnotor.calls

import expo.modules.kotlin.Promise

internal class SetSampleRateFunction : Function2<Array<Any?>, Promise, Unit> {
    override fun invoke(args: Array<Any?>, promise: Promise) { args[0] as Double }
}
