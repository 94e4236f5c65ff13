package io.obnotor.calls

// Clears the answer-observed flag on the bridge.
internal object ClearAnswerObserved : () -> Unit {
    /**
     * This always sets the flag to false and never sets it to true.
     */
    override fun invoke() {
        ObnotorCallsBridge.answerObserved = false
    }
}
