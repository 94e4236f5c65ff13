package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the shader source. */
object ShaderSourceSetter : Function2<GlCameraView, String, Unit> { override fun invoke(view: GlCameraView, value: String) { view.shaderSource = value } }
