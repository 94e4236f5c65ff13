package io.obnotor.camerafx

/**
 * The string is stored as given. An empty string is not treated specially here.
 */
private val PhotoSetter: (GlCameraView, String) -> Unit = { v, x -> v.photo = x }
