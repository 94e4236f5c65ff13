// Stand-in for androidx.lifecycle's ProcessLifecycleOwner (served only as an AAR): the lifecycle
// of the whole app process, RESUMED while the app is in front. Android's side (the activities
// coming and going; here the host example or a test) moves its LifecycleRegistry.
package androidx.lifecycle

class ProcessLifecycleOwner private constructor() : LifecycleOwner {
  override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.CREATED }

  companion object {
    private val instance = ProcessLifecycleOwner()

    @JvmStatic
    fun get(): LifecycleOwner = instance
  }
}
