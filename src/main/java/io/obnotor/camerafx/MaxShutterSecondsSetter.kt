package io.obnotor.camerafx

/** The shutter ceiling, in seconds. */
internal val MaxShutterSecondsSetter: (GlCameraView, Double) -> Unit = { v, x -> v.maxShutterSeconds = x }
