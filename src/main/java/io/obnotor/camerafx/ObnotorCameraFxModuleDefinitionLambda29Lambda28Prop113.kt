package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Int::class maps to primitive int through .java.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop113 : a_2 {
  override fun invoke(): n_2 = Int::class
}
