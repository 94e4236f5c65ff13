/*
 * Changes only the height, passing the view's current targetWidth to setTargetSize.
 */
package io.obnotor.camerafx

internal object SetTargetHeight : Function2<GlCameraView, Int, Unit> {
    override fun invoke(view: GlCameraView, height: Int) {
        view.setTargetSize(view.targetWidth, height)
    }
}
