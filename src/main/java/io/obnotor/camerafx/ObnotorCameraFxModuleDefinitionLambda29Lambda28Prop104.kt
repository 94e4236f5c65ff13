package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Returns the Double class reference, identical on every call.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop104 : a_2 {
  override fun invoke(): n_2 = Double::class
}
