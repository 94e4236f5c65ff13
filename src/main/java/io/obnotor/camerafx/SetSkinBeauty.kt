/*
 * Copies the Boolean flag directly into the view's skinBeauty property.
 */
package io.obnotor.camerafx

internal object SetSkinBeauty : Function2<GlCameraView, Boolean, Unit> {
    override fun invoke(view: GlCameraView, skinBeauty: Boolean) {
        view.skinBeauty = skinBeauty
    }
}
