package io.obnotor.camerafx

import ld.a_2

import rd.n_2

/**
 * Stateless; every call yields the same Int class reference.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop107 : a_2 {
  override fun invoke(): n_2 = Int::class
}
