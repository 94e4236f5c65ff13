package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Stateless singleton; invoke returns the Double class literal each call.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop102 : a_2 {
  override fun invoke(): n_2 = Double::class
}
