package io.obnotor.camerafx

/**
 * Stores the String prop on the view's photo field without validating it.
 */
internal val PhotoSetter: (GlCameraView, String) -> Unit = { v, x -> v.photo = x }
