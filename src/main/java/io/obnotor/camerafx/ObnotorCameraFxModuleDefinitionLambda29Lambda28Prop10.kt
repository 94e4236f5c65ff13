package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Returns the Double class reference; the singleton keeps no state between calls.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop10 : a_2 {
  override fun invoke(): n_2 = Double::class
}
