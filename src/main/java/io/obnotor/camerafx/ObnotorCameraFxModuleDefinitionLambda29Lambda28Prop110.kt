package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Returns the Int class literal; no Int value is read here.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop110 : a_2 {
  override fun invoke(): n_2 = Int::class
}
