package io.obnotor.camerafx

/**
 * Assigns the given string unchanged to the view's regionModelPath property.
 */
internal object SetRegionModelPath : Function2<GlCameraView, String, Unit> {
    override fun invoke(view: GlCameraView, value: String) { view.regionModelPath = value }
}
