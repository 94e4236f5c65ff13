/*
 * View-mutation callable that forwards the Int unchanged to the view's debugGate.
 */
package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

object DebugGateSetter : Function2<GlCameraView, Int, Unit> { override fun invoke(view: GlCameraView, value: Int) { view.debugGate = value } }
