/*
 * Assigns the given string unchanged to the view's regionGrade property.
 */
package io.obnotor.camerafx

internal object SetRegionGrade : Function2<GlCameraView, String, Unit> {
    override fun invoke(view: GlCameraView, value: String) { view.regionGrade = value }
}
