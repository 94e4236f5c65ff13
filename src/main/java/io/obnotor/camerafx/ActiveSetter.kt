/*
 * View-mutation callable that assigns the Boolean directly to the view's active property.
 */
package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

object ActiveSetter : Function2<GlCameraView, Boolean, Unit> { override fun invoke(view: GlCameraView, value: Boolean) { view.active = value } }
