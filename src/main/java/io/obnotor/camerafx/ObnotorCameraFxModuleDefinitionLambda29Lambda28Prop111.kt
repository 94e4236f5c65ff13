package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Int class reference, identical on every call; singleton holds no state.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop111 : a_2 {
  override fun invoke(): n_2 = Int::class
}
