package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** view-mutation callable for the auto-levels amount; the Double value is narrowed
 *  to Float before being passed to the view setter. */
object AutoLevelsSetter : Function2<GlCameraView, Double, Unit> {
    /**
     * Inputs past Float range, such as 1e39, arrive as infinity.
     */
    override fun invoke(view: GlCameraView, value: Double) { view.autoLevels = value.toFloat() }
}
