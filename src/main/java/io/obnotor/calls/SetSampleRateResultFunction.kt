/*
 * Accepts any Number as args[0] and converts it to Double; other types throw.
 */
package io.obnotor.calls

internal class SetSampleRateResultFunction : Function1<Array<Any?>, Unit> {
    override fun invoke(args: Array<Any?>) { (args[0] as Number).toDouble() }
}
