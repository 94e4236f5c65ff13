/*
 * Changes only the width, passing the view's current targetHeight to setTargetSize.
 */
package io.obnotor.camerafx

internal object SetTargetWidth : Function2<GlCameraView, Int, Unit> {
    override fun invoke(view: GlCameraView, width: Int) {
        view.setTargetSize(width, view.targetHeight)
    }
}
