// Stand-in for androidx.lifecycle's LifecycleRegistry (served only as an AAR): a lifecycle whose
// owner moves it from state to state.
package androidx.lifecycle

class LifecycleRegistry(@Suppress("UNUSED_PARAMETER") owner: LifecycleOwner) : Lifecycle() {
  @Volatile override var currentState: State = State.INITIALIZED
}
