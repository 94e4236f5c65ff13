package io.obnotor.calls

/**
 * How one incoming message push is routed: [notify] → post a visible message
 * notification; [dispatch] → hand the push to the running app;
 * [headlessDecrypt] → request a decrypt without the app in the foreground.
 */
data class ChatPushPlan(
  val notify: Boolean,
  val dispatch: Boolean,
  val headlessDecrypt: Boolean,
) {
  companion object {
    fun of(
      other: Boolean,
      /** App in foreground. */
      foreground: Boolean,
      /** Foreground only: whether the open chats are known. */
      openChatsKnown: Boolean,
      /** Foreground only: in the open conversation. */
      chatOpen: Boolean,
    ): ChatPushPlan = when {
      // Checked first, so it overrides foreground state and open-chat flags.
      other ->
        // Notify only.
        ChatPushPlan(notify = true, dispatch = false, headlessDecrypt = false)
      !foreground ->
        // Background: notify and decrypt headlessly.
        ChatPushPlan(notify = true, dispatch = false, headlessDecrypt = true)
      // Reached only in the foreground, where the open-chat flags are consulted.
      openChatsKnown && !chatOpen ->
        // Another chat than the open one: notify and dispatch.
        ChatPushPlan(notify = true, dispatch = true, headlessDecrypt = false)
      else ->
        // The open chat, or open chats unknown: dispatch only, no notification.
        ChatPushPlan(notify = false, dispatch = true, headlessDecrypt = false)
    }

    /**
     * After an undelivered dispatch, a plan that both notifies and dispatches
     * additionally requests a headless decrypt; other plans are unchanged.
     */
    fun afterUndeliveredDispatch(plan: ChatPushPlan): ChatPushPlan =
      if (plan.notify && plan.dispatch)
        /**
         * The foreground other-chat plan becomes notify, dispatch and headless decrypt all true.
         * The dispatch-only plan stays silent.
         */
        plan.copy(headlessDecrypt = true)
      else
        plan
  }
}
