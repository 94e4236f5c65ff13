/*
 * View-mutation callable that assigns the Boolean directly to the view's torch property.
 */
package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

object TorchSetter : Function2<GlCameraView, Boolean, Unit> {
    override fun invoke(view: GlCameraView, value: Boolean) { view.torch = value }
}
