/*
 * Passes the Boolean straight through to the view's guidedFilter, with no conversion.
 */
package io.obnotor.camerafx

object GuidedFilterSetter : (GlCameraView, Boolean) -> Unit { override fun invoke(v: GlCameraView, value: Boolean) { v.guidedFilter = value } }
