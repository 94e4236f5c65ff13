package io.obnotor.calls

// Emits the answer-call event for the given call on the module.
internal class AnswerCallRunnable(
        private val module: ObnotorCallsModule,
        private val callId: String
) : Runnable {
    /**
     * The event is emitted on whichever thread runs this, with no hand-off of its own.
     */
    override fun run() {
        module.emitAnswerCall(callId)
    }
}
