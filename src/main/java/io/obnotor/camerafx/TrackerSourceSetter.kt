package io.obnotor.camerafx

/**
 * Stores the String prop on the view's trackerSource field without validating it.
 */
internal val TrackerSourceSetter: (GlCameraView, String) -> Unit = { v, x -> v.trackerSource = x }
