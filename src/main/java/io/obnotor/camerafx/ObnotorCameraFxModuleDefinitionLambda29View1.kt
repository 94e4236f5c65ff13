package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Yields only the class reference; no GlCameraView instance is created here.
 */
object ObnotorCameraFxModuleDefinitionLambda29View1 : a_2 {
  override fun invoke(): n_2 = GlCameraView::class
}
