/*
 * Copies the Boolean flag directly into the view's debugLandmarks property.
 */
package io.obnotor.camerafx

internal object SetDebugLandmarks : Function2<GlCameraView, Boolean, Unit> {
    override fun invoke(view: GlCameraView, debugLandmarks: Boolean) {
        view.debugLandmarks = debugLandmarks
    }
}
