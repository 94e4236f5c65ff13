// Stand-in for androidx.lifecycle's Lifecycle (served only as an AAR): the state of a lifecycle.
package androidx.lifecycle

abstract class Lifecycle {
  abstract val currentState: State

  enum class State {
    INITIALIZED, CREATED, RESUMED;

    fun isAtLeast(state: State): Boolean = this >= state
  }
}
