package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** `devParams` arrives as `List<Double>` — the view setter wants `FloatArray`. */
object DevParamsSetter : Function2<GlCameraView, List<Double>, Unit> {
    override fun invoke(view: GlCameraView, value: List<Double>) {
        // Order and length are kept: [0.5, 2.0] gives [0.5f, 2.0f], and an empty list gives an
        // empty array.
        view.devParams = value.map { it.toFloat() }.toFloatArray()
    }
}
