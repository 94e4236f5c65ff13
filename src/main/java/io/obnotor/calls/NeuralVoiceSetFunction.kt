/*
 * Casts four arguments for NeuralVoice.set; the second, any Number, is truncated to Int.
 */
package io.obnotor.calls

internal class NeuralVoiceSetFunction : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? = NeuralVoice.set(args[0] as List<Map<String, String>>, (args[1] as Number).toInt(), args[2] as Boolean, args[3] as Boolean)
}
