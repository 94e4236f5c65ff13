/*
 * Calls ObnotorCallsBridge.answerRinging with args[0] as String and returns its result.
 */
package io.obnotor.calls

internal class AnswerRingingResultFunction : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? = ObnotorCallsBridge.answerRinging(args[0] as String)
}
