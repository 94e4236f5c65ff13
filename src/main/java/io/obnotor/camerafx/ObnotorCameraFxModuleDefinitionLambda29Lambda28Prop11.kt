package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Double::class, whose Java class is primitive double, not boxed.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop11 : a_2 {
  override fun invoke(): n_2 = Double::class
}
