/*
 * Copies the Boolean flag directly into the view's debugMask property.
 */
package io.obnotor.camerafx

internal object SetDebugMask : Function2<GlCameraView, Boolean, Unit> {
    override fun invoke(view: GlCameraView, debugMask: Boolean) {
        view.debugMask = debugMask
    }
}
