// Stand-in for androidx.lifecycle's LifecycleOwner (served only as an AAR).
package androidx.lifecycle

interface LifecycleOwner {
  val lifecycle: Lifecycle
}
