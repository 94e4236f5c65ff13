package io.obnotor.cutout

/** A failure carrying a typed, stable error code. */
class CutoutFailure(val code: String, message: String) : Exception(message)
